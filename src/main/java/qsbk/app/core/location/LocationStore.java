/*
 * Process-wide singleton holding the last LocationInfo and the time it was stored; readers pass a
 * maximum age in milliseconds.
 */
package qsbk.app.core.location;

/**
 * 缓存获取的位置信息，尽早的刷新。
 *
 */
public class LocationStore {

	private static LocationStore mInstance;

	private LocationInfo mLastCacheLocation;
	private long mLastTime;

	private LocationStore() {
	}

	/**
	 * 获取本类的唯一实例
	 * 
	 * @return LocationStore
	 */
	public static final synchronized LocationStore getInstance() {
		if (mInstance == null) {
			mInstance = new LocationStore();
		}
		return mInstance;
	}

	/**
	 * 获取位置信息
	 * @param past 缓存失效的毫秒数
	 * @return 缓存未失效时返回位置信息，否则返回null
	 */
	public LocationInfo getLocation(long past) {
		long currentTime = System.currentTimeMillis();
		// Example: stored at t=1000 with past=500, reads up to t=1500 return the cached value and
		// later reads return null.
		if (currentTime - mLastTime <= past){
			return mLastCacheLocation;
		}
		return null;
	}

	/**
	 * 设置位置信息
	 * @param locationInfo 位置信息
	 */
	public void setLocation(LocationInfo locationInfo){
		this.mLastCacheLocation = locationInfo;
		// The timestamp is refreshed even when locationInfo is null.
		this.mLastTime = System.currentTimeMillis();
	}
}
