// Stand-in for the Baidu location SDK's client (com.baidu.location.LocationClient), which is not
// served. It reports what the platform's location service (android.location.LocationManager)
// reports: a request gets the newest last known fix, or else the next update from an enabled
// provider; with no enabled provider (or no location permission), or no update within the option's
// time-out (seconds), it reports type 62, a failed locate. Listeners are called on the main thread.
package com.baidu.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context mContext;
    private final LocationManager mManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> mListeners = new ArrayList<>();
    private LocationClientOption mOption;
    private boolean mStarted;
    private boolean mWaiting;

    private final LocationListener mUpdates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            stopWaiting();
            report(toBDLocation(location, false));
        }
    };

    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            stopWaiting();
            report(new BDLocation(BDLocation.TypeCriteriaException, 0.0, 0.0));
        }
    };

    public LocationClient(Context context) {
        mContext = context.getApplicationContext();
        mManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public synchronized void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public synchronized void start() {
        mStarted = true;
    }

    public synchronized void stop() {
        mStarted = false;
        stopWaiting();
    }

    public synchronized boolean isStarted() {
        return mStarted;
    }

    /**
     * Returns 0 when the request was taken, 1 when the client is not started.
     */
    public synchronized int requestLocation() {
        // This stub only ever returns 0 or 1. The Baidu SDK also returns 2 when no listener is
        // registered and 6 when requests come too close together, while here a request made with
        // no listener is still taken and returns 0.
        if (!mStarted) {
            return 1;
        }
        List<String> providers = new ArrayList<>();
        try {
            if (mContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || mContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                providers = mManager.getProviders(true);
            }
        } catch (SecurityException ignored) {
        }
        Location best = null;
        for (String provider : providers) {
            try {
                Location last = mManager.getLastKnownLocation(provider);
                if (last != null && (best == null || last.getTime() > best.getTime())) {
                    best = last;
                }
            } catch (SecurityException ignored) {
            }
        }
        if (best != null) {
            final BDLocation location = toBDLocation(best, true);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    report(location);
                }
            });
            return 0;
        }
        boolean listening = mWaiting;
        for (String provider : providers) {
            try {
                mManager.requestLocationUpdates(provider, 0, 0, mUpdates, Looper.getMainLooper());
                listening = true;
            } catch (SecurityException | IllegalArgumentException ignored) {
            }
        }
        if (listening && !mWaiting) {
            mHandler.postDelayed(mTimeout, 1000L * (mOption != null && mOption.getTimeOut() > 0 ? mOption.getTimeOut() : 12));
        }
        mWaiting = listening;
        if (!listening) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    report(new BDLocation(BDLocation.TypeCriteriaException, 0.0, 0.0));
                }
            });
        }
        return 0;
    }

    private synchronized void stopWaiting() {
        if (mWaiting) {
            mWaiting = false;
            mHandler.removeCallbacks(mTimeout);
            mManager.removeUpdates(mUpdates);
        }
    }

    private void report(BDLocation location) {
        List<BDLocationListener> listeners;
        synchronized (this) {
            if (!mStarted) {
                return;
            }
            listeners = new ArrayList<>(mListeners);
        }
        for (BDLocationListener listener : listeners) {
            listener.onReceiveLocation(location);
        }
    }

    private static BDLocation toBDLocation(Location location, boolean stored) {
        int type;
        if (stored) {
            type = BDLocation.TypeCacheLocation;
        } else if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
            type = BDLocation.TypeGpsLocation;
        } else {
            type = BDLocation.TypeNetWorkLocation;
        }
        return new BDLocation(type, location.getLatitude(), location.getLongitude());
    }
}
