// Stand-in for the Baidu location SDK's result (com.baidu.location.BDLocation), which is not served.
// It carries a platform location: the type says where it came from (61 satellite, 161 network,
// 65 the last known fix, 62 none could be had). The platform gives no address, so the names stay null.
package com.baidu.location;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeCacheLocation = 65;
    public static final int TypeNetWorkLocation = 161;

    private final int mLocType;
    private final double mLatitude;
    private final double mLongitude;

    BDLocation(int locType, double latitude, double longitude) {
        mLocType = locType;
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public int getLocType() {
        return mLocType;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getProvince() {
        return null;
    }

    public String getCity() {
        return null;
    }

    public String getDistrict() {
        return null;
    }
}
