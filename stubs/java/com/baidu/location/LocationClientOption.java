// Stand-in for the Baidu location SDK's options (com.baidu.location.LocationClientOption), which are
// not served. The platform's location service takes none of them, so they are only kept; the
// client's wait for a fix ends after the time-out.
package com.baidu.location;

public class LocationClientOption {
    private String mAddrType;
    private boolean mIsNeedAddress;
    private String mProdName;
    private String mCoorType;
    private int mTimeOut;

    public void setAddrType(String addrType) {
        mAddrType = addrType;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        mIsNeedAddress = isNeedAddress;
    }

    public void setProdName(String prodName) {
        mProdName = prodName;
    }

    public void setCoorType(String coorType) {
        mCoorType = coorType;
    }

    public void setTimeOut(int timeOut) {
        mTimeOut = timeOut;
    }

    /** Seconds a request waits for a fix before it fails. */
    int getTimeOut() {
        return mTimeOut;
    }
}
