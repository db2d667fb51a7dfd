package com.obbelix.narweather.act;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.obbelix.narweather.R;
import com.obbelix.narweather.db.MyUserBean;
import com.obbelix.narweather.db.UserProperty;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * Names a city. Opened with the extra "address" (from SeachCityAct) it saves that city last in
 * order and returns RESULT_OK; opened with the extra "user" (from the city manager) it renames
 * that city, and an empty field keeps the old name. Both send "broadcast_action_new_user", which
 * makes the main pager add the page or update its title.
 */
public class AddUserAct extends AppCompatActivity implements View.OnClickListener {
    private EditText mNickName;
    private UserProperty mUserDB;
    private String mAddress;
    private MyUserBean mUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        Window window = getWindow();
        window.setFlags(flag, flag);
        setContentView(R.layout.act_add_user);

        mUserDB = UserProperty.getInstance(this);
        mAddress = getIntent().getStringExtra("address");
        mUser = (MyUserBean) getIntent().getSerializableExtra("user");

        ((TextView) findViewById(R.id.title_text)).setText(R.string.add_user_title);
        mNickName = (EditText) findViewById(R.id.add_user_nick_name);
        if (mUser != null) {
            mNickName.setText(mUser.mNickName);
            mNickName.setSelection(mNickName.getText().length());
        }

        findViewById(R.id.tag_id).setOnClickListener(this);
        findViewById(R.id.add_user_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tag_id) {
            finish();
        } else if (v.getId() == R.id.add_user_save) {
            String nickName = mNickName.getText().toString().trim();
            if (mUser != null) {
                renameUser(nickName);
            } else if (mAddress != null) {
                addUser(nickName);
            }
        }
    }

    private void addUser(String nickName) {
        // Last in order: one above the highest order saved.
        int order = 0;
        List<MyUserBean> users = mUserDB.queryAllUsers();
        for (MyUserBean user : users) {
            order = Math.max(order, user.mOrder + 1);
        }
        MyUserBean user = new MyUserBean(mAddress);
        user.mNickName = nickName;
        user.mDefault = 0;
        user.mOrder = order;
        if (mUserDB.insertUser(user)) {
            sendBroadcast(new Intent("broadcast_action_new_user"));
            setResult(RESULT_OK);
            finish();
        }
    }

    private void renameUser(String nickName) {
        // The stored row is renamed, so its latest temperature and order are kept.
        MyUserBean user = mUserDB.queryUser(mUser.getLocation());
        if (user == null) {
            user = mUser;
        }
        if (nickName.length() > 0) {
            user.mNickName = nickName;
        }
        mUserDB.updateUser(user);
        sendBroadcast(new Intent("broadcast_action_new_user"));
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
