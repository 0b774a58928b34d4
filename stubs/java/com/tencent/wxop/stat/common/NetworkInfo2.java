// Stand-in for Tencent MTA's user record (com.tencent.wxop.stat.common.NetworkInfo2), which is not
// served: the user id, MAC address and user type that events carry.
package com.tencent.wxop.stat.common;

public class NetworkInfo2 {
    private final String userId;
    private final String macAddress;
    private final int userType;

    public NetworkInfo2(String userId, String macAddress, int userType) {
        this.userId = userId;
        this.macAddress = macAddress;
        this.userType = userType;
    }

    public String getUserId() {
        return userId;
    }

    public String getMacAddress() {
        return macAddress;
    }

    /** 0 for a new user (the id was made today), 1 for a returning one. */
    public int getUserType() {
        return userType;
    }
}
