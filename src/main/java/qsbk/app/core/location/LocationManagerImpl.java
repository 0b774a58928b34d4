/*
 * Singleton around the Baidu LocationClient that hands one location result to every listener
 * registered since the last delivery. getLocation creates the client when needed, adds the
 * listener and calls requestLocation. That asks the client for a fix and schedules a 15-second
 * timeout. The Baidu callback and the timeout, which is posted through the Handler, both go to
 * notifyCallbacks. Whichever runs first drains the listener list. stop drops the client so the
 * next getLocation builds a new one.
 */
package qsbk.app.core.location;

import android.os.Handler;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import qsbk.app.core.utils.AppLogger;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.Logger;

/**
 * 百度地图的位置获取类
 *
 */
public class LocationManagerImpl implements LocationManager {

	private static LocationManagerImpl _instance = null;
	private LocationClient mLocationClient = null;

	/**
	 * Pending listeners; notifyCallbacks removes every entry it notifies.
	 */
	private List<LocationListener> callbackArrays = new ArrayList<LocationListener>();

	/**
	 * Holds only the latest timeout; getLocation cancels it before requestLocation schedules a new
	 * one.
	 */
	TimerTask requestLocationTimeoutTask = null;
	Timer requestTimeoutTimer = new Timer();
	/**
	 * A Handler made with no arguments uses the looper of the thread that first builds the
	 * instance, so timeout notifications run there rather than on the Timer thread.
	 */
	private Handler mHandler  = new Handler();;
	/**
	 * 获取本类的唯一实例
	 * 
	 * @return LocationManagerImpl
	 */
	public static synchronized LocationManagerImpl instance() {

		if (_instance == null) {
			_instance = new LocationManagerImpl();
		}

		return _instance;
	}

	private LocationManagerImpl() {
	}

	private void init() {

		// Stopping any existing client first keeps reinit from leaving two clients running.
		if (mLocationClient != null) {
			mLocationClient.stop();
		}

		mLocationClient = new LocationClient(AppServices.getInstance().getAppContext());

		LocationClientOption option = new LocationClientOption();
		// Full address is requested so province, district and city are filled in; coordinates are
		// in gcj02.
		option.setAddrType("all");
		option.setIsNeedAddress(true);
		option.setProdName(AppServices.getInstance().getAppContext().getPackageName());
		option.setCoorType("gcj02");
		option.setTimeOut(10);
		mLocationClient.setLocOption(option);

		mLocationClient.registerLocationListener(new BDLocationListener() {

			@Override
			public void onReceiveLocation(BDLocation location) {
				notifyCallbacks(location);
			}

		});

		mLocationClient.start();
	}


	private synchronized void notifyCallbacks(
			BDLocation location) {
		// Walking backward while removing keeps indices valid: with three listeners, indices 2, 1,
		// 0 are removed in turn and the list ends empty.
		for (int i = callbackArrays.size() - 1; i >= 0; i--) {

			LocationListener cb = callbackArrays.remove(i);

			if (location != null) {
				AppLogger.getInstance().debug(LocationManagerImpl.class.getSimpleName(), "onLocation", location.getLocType() + ", " + location.getLatitude() + ", " + location.getLongitude() + ", " + location.getDistrict() + ", " + location.getCity());
				cb.onLocation(location.getLocType(), location.getLatitude(),
						location.getLongitude(), location.getProvince(),location.getDistrict(),location.getCity());
			}else{
				AppLogger.getInstance().debug(LocationManagerImpl.class.getSimpleName(), "onLocation", " failed.");
				// On timeout, each listener gets type -1, zero coordinates and null names.
				cb.onLocation(-1, 0.0,0.0, null, null, null);
			}
		}
	}

	@Override
	/*
	 * @Description 获取位置
	 */
	public synchronized int getLocation(LocationListener listener) {

		// 如果没有初始化
		if (mLocationClient == null) {
			init();
		}

		// 取消监听任务
		if (requestLocationTimeoutTask != null) {
			// Keeps an earlier timeout from firing in the middle of this new request.
			requestLocationTimeoutTask.cancel();
		}

		// Null and duplicate listeners are not added, but a request is still issued.
		if ((null != listener) && !callbackArrays.contains(listener))
		{
			callbackArrays.add(listener);
		}

		return requestLocation();
	}

	@Override
	public void stop() {
		try {
			if(mLocationClient != null)
				mLocationClient.stop();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// In finally so the next getLocation rebuilds the client even if stop threw.
			mLocationClient = null;
		}
	}

	@Override
	public void reinit() {
		// Rebuilds the client but keeps the pending listeners.
		init();
	}

	private synchronized int requestLocation(){
		// A new task is needed each time because a TimerTask can be scheduled only once.
		requestLocationTimeoutTask = new TimerTask() {
			@Override
			public void run() {

				/**
				 * 超时后以空位置通知所有监听器
				 */
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						notifyCallbacks(null);
					}
				});
			}
		};
		Logger.d("location started:"+mLocationClient.isStarted());
		int ret = mLocationClient.requestLocation();
		// The timeout is 15000 ms, counted from this request.
		requestTimeoutTimer.schedule(requestLocationTimeoutTask, 15000);

		return ret;
	}

	@Override
	public boolean remove(LocationListener listener) {

		synchronized (callbackArrays)
		{
			return callbackArrays.remove(listener);
		}
	}
}
