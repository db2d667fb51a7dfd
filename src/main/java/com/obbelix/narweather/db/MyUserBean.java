package com.obbelix.narweather.db;

import java.io.Serializable;

/**
 * One saved city, a row of the user table. It travels as the intent extra "user", and two beans
 * are the same city when their locations are equal.
 */
public class MyUserBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private String mLocation;
    public String mNickName = "";
    public String mTemperature;
    public int mIcon;
    /** 1 means the located (default) city. */
    public int mDefault;
    public int mOrder;

    public MyUserBean(String location) {
        mLocation = location;
    }

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String location) {
        mLocation = location;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MyUserBean)) {
            return false;
        }
        String other = ((MyUserBean) o).mLocation;
        return mLocation == null ? other == null : mLocation.equals(other);
    }

    @Override
    public int hashCode() {
        return mLocation == null ? 0 : mLocation.hashCode();
    }
}
