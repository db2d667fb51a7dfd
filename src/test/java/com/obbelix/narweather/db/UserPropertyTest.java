/*
 * Checks UserProperty, which stores MyUserBean rows keyed by location. Queries return fresh beans
 * sorted by mOrder and then by insertion. An equal location counts as the same user for equality,
 * update and delete. Only changes that touch a row notify observers of BaseDatabase.USER_URI. The
 * Recorder from SettingsPropertyTest collects those notifications.
 */
package com.obbelix.narweather.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obbelix.narweather.AppTest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class UserPropertyTest extends AppTest {

    @Test
    public void usersComeByOrderThenInsertionAsNewBeans() {
        UserProperty db = UserProperty.getInstance(app());
        List<MyUserBean> none = db.queryAllUsers();
        // The empty result is a list the caller may change; adding to it stores nothing.
        assertTrue(none.isEmpty());
        none.add(new MyUserBean("Self"));
        db.insertUser(user("北京", 2));
        db.insertUser(user("Self", 1));
        db.insertUser(user("上海", 2));
        db.insertUser(user("广州", 0));
        List<MyUserBean> list = db.queryAllUsers();
        // Orders 0, 1, 2, 2 give 广州 first, then Self, then the two order-2 users in the order they
        // were inserted.
        assertEquals(Arrays.asList("广州", "Self", "北京", "上海"), locations(list));
        list.get(0).mOrder = 9;
        list.remove(1);
        // Changing a returned bean's order and dropping an element leave the next query as it was,
        // so results are copies.
        assertEquals(Arrays.asList("广州", "Self", "北京", "上海"), locations(db.queryAllUsers()));
    }

    @Test
    public void theLocationIsTheIdentity() {
        UserProperty db = UserProperty.getInstance(app());
        MyUserBean self = user("Self", 1);
        self.mNickName = "我在这儿";
        self.mTemperature = "0";
        self.mIcon = -1;
        self.mDefault = 1;
        assertTrue(db.insertUser(self));
        MyUserBean stored = db.queryUser("Self");
        assertEquals("我在这儿", stored.mNickName);
        assertEquals("0", stored.mTemperature);
        assertEquals(-1, stored.mIcon);
        assertEquals(1, stored.mDefault);
        assertEquals(1, stored.mOrder);
        assertNull(db.queryUser("杭州"));

        MyUserBean other = user("Self", 3);
        other.mNickName = null;
        other.mTemperature = "23°";
        // Different order, nickname and temperature still compare equal with equal hash codes:
        // only the location decides.
        assertEquals(self, other);
        assertEquals(self.hashCode(), other.hashCode());
        assertFalse(self.equals(user("上海", 1)));
        assertTrue(db.updateUser(other));
        // A null nickname is read back as an empty string.
        assertEquals("", db.queryUser("Self").mNickName);
        assertEquals("23°", db.queryUser("Self").mTemperature);
        assertFalse(db.updateUser(user("杭州", 1)));

        // Inserting a location already stored reports success yet leaves a single row.
        assertTrue(db.insertUser(user("Self", 5)));
        assertEquals(1, db.queryAllUsers().size());
        assertTrue(db.deleteUser(new MyUserBean("Self")));
        assertFalse(db.deleteUser(new MyUserBean("Self")));
        assertNull(db.queryUser("Self"));
    }

    @Test
    public void changesNotifyExactlyTheUserUri() {
        SettingsPropertyTest.Recorder users = SettingsPropertyTest.Recorder.on(BaseDatabase.USER_URI);
        SettingsPropertyTest.Recorder settings = SettingsPropertyTest.Recorder.on(BaseDatabase.SEETINGS_URI);
        UserProperty db = UserProperty.getInstance(app());
        db.insertUser(user("北京", 2));
        db.updateUser(user("北京", 3));
        db.deleteUser(user("北京", 3));
        db.updateUser(user("北京", 3));
        db.deleteUser(user("北京", 3));
        shadowOf(Looper.getMainLooper()).idle();
        // Five calls give three notifications: the insert and the first update and delete. The
        // later update and delete find no row and send none.
        assertEquals(Collections.nCopies(3, BaseDatabase.USER_URI), users.uris);
        assertTrue(settings.uris.isEmpty());
        assertTrue(BaseDatabase.USER_URI.toString().endsWith("user"));
    }

    private static MyUserBean user(String location, int order) {
        MyUserBean user = new MyUserBean(location);
        user.mOrder = order;
        return user;
    }

    private static List<String> locations(List<MyUserBean> list) {
        List<String> out = new ArrayList<>();
        for (MyUserBean u : list) {
            out.add(u.getLocation());
        }
        return out;
    }
}
