/*
 * OkHttp calls the Listener on its own threads. Parsing happens there, and every other reaction is
 * posted to mHandler on the main thread. Each posted task compares the socket it came from with
 * mWebSocket, so events of a cancelled, replaced or closed socket are dropped. The order is attach
 * (optional, for lifecycle and listener), then connect. disconnect stops heartbeats and reconnects
 * and unregisters the lifecycle callback, and destroying the attached activity calls it too.
 */
package qsbk.app.core.utils.websocket;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.Logger;

/**
 * A websocket connection that belongs to a screen. Frames are JSON, read by the subclass
 * (parseMessage) and sent as binary frames; a heartbeat goes out every HEARTBEAT_INTERVAL while
 * connected, and a lost connection is opened again after RECONNECT_DELAY until disconnect().
 * Parsed messages reach the listener on the main thread; while the screen is in the background
 * the ignorable ones are dropped.
 */
public abstract class WebSocketClient {
    /**
     * Both delays are in milliseconds, as Handler.postDelayed takes them.
     */
    public static final long HEARTBEAT_INTERVAL = 20 * 1000;
    public static final long RECONNECT_DELAY = 3 * 1000;

    /** Hears what the connection brings. */
    public interface OnMessageListener {
        void onConnectionChanged(boolean connected);

        void onMessage(Object message);
    }

    /**
     * Unknown JSON fields are skipped rather than failing, so subclasses can read messages with
     * fields they don't map.
     */
    protected final ObjectMapper mObjectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    protected BaseActivity mActivity;
    private OnMessageListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OkHttpClient mClient;
    private WebSocket mWebSocket;
    private String mUrl;
    private boolean mConnected;
    private boolean mClosed;
    /**
     * Starts true, so nothing is dropped before the first pause is seen or when no activity is
     * attached.
     */
    private boolean mActivityResumed = true;
    private Application.ActivityLifecycleCallbacks mLifecycle;

    /**
     * Re-posts itself each interval only while connected. setConnected removes it before posting
     * it again, so only one chain runs at a time.
     */
    private final Runnable mHeartBeat = new Runnable() {
        @Override
        public void run() {
            if (mConnected) {
                send(createHeartBeatMessage());
                mHandler.postDelayed(this, HEARTBEAT_INTERVAL);
            }
        }
    };

    /**
     * Opens again only while disconnect hasn't been called since the last connect.
     */
    private final Runnable mReconnect = new Runnable() {
        @Override
        public void run() {
            if (!mClosed && mUrl != null) {
                open();
            }
        }
    };

    /**
     * When the activity implements OnMessageListener, it becomes the listener;
     * setOnMessageListener can replace it later.
     */
    public void attach(BaseActivity activity) {
        mActivity = activity;
        if (activity instanceof OnMessageListener) {
            mListener = (OnMessageListener) activity;
        }
        // Reacts only to events of the attached activity: pause and resume toggle message
        // dropping, and destroy disconnects.
        mLifecycle = new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { if (a == mActivity) mActivityResumed = true; }
            public void onActivityPaused(Activity a) { if (a == mActivity) mActivityResumed = false; }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { if (a == mActivity) disconnect(); }
        };
        activity.getApplication().registerActivityLifecycleCallbacks(mLifecycle);
    }

    public void setOnMessageListener(OnMessageListener listener) {
        mListener = listener;
    }

    public void connect(String url) {
        mUrl = url;
        mClosed = false;
        if (mClient == null) {
            // A read timeout of 0 turns the timeout off, so a quiet stretch between frames doesn't
            // end the socket. One client is kept and reused for every reconnect.
            mClient = new OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build();
        }
        open();
    }

    private void open() {
        if (mWebSocket != null) {
            // Cancelling the old socket first keeps only one socket live; its late callbacks then
            // fail the socket == mWebSocket check.
            mWebSocket.cancel();
        }
        Logger.d(getTag(), "connect " + mUrl);
        mWebSocket = mClient.newWebSocket(new Request.Builder().url(mUrl).build(), new Listener());
    }

    public boolean isConnected() {
        return mConnected;
    }

    /** Sends the message as a JSON binary frame; false when not connected. */
    public boolean send(Object message) {
        // Also false for a null message, and when the JSON can't be written or OkHttp won't queue
        // the frame.
        if (!mConnected || mWebSocket == null || message == null) {
            return false;
        }
        try {
            return mWebSocket.send(ByteString.of(mObjectMapper.writeValueAsBytes(message)));
        } catch (IOException e) {
            Logger.e(getTag(), "can't write " + message, e);
            return false;
        }
    }

    public void disconnect() {
        mClosed = true;
        mConnected = false;
        mHandler.removeCallbacks(mHeartBeat);
        mHandler.removeCallbacks(mReconnect);
        if (mWebSocket != null) {
            // 1000 is the normal-closure code. Clearing mWebSocket makes tasks already queued for
            // the old socket do nothing.
            mWebSocket.close(1000, null);
            mWebSocket = null;
        }
        if (mActivity != null && mLifecycle != null) {
            mActivity.getApplication().unregisterActivityLifecycleCallbacks(mLifecycle);
            mLifecycle = null;
        }
    }

    protected abstract String getTag();

    protected abstract Object parseMessage(byte[] msg) throws IOException;

    /** Whether the message may be dropped while the screen is in the background. */
    protected boolean isIgnorableMessage(Object msg) {
        return false;
    }

    protected abstract Object createHeartBeatMessage();

    /**
     * Called on OkHttp's thread. A frame that fails to parse is logged and dropped, and a null
     * result is delivered to no one.
     */
    private void onFrame(final WebSocket socket, byte[] data) {
        final Object message;
        try {
            message = parseMessage(data);
        } catch (IOException e) {
            Logger.e(getTag(), "can't read frame", e);
            return;
        }
        if (message == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked on the main thread at delivery time: a replaced socket, a missing
                // listener, or a paused screen with an ignorable message drops it.
                if (socket != mWebSocket || mListener == null || (!mActivityResumed && isIgnorableMessage(message))) {
                    return;
                }
                mListener.onMessage(message);
            }
        });
    }

    private void setConnected(final WebSocket socket, final boolean connected) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (socket != mWebSocket) {
                    return;
                }
                mConnected = connected;
                // Removing first means a repeated open event can't start a second heartbeat chain,
                // and a lost connection stops the chain.
                mHandler.removeCallbacks(mHeartBeat);
                if (connected) {
                    mHandler.postDelayed(mHeartBeat, HEARTBEAT_INTERVAL);
                } else if (!mClosed) {
                    // A failed attempt ends here again, so retries go every RECONNECT_DELAY until
                    // one connects or disconnect sets mClosed.
                    mHandler.postDelayed(mReconnect, RECONNECT_DELAY);
                }
                if (mListener != null) {
                    mListener.onConnectionChanged(connected);
                }
            }
        });
    }

    private class Listener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            setConnected(webSocket, true);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            // Text frames become UTF-8 bytes, so parseMessage sees one form for both frame kinds.
            onFrame(webSocket, text.getBytes(Charset.forName("UTF-8")));
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            onFrame(webSocket, bytes.toByteArray());
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            setConnected(webSocket, false);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            Logger.d(getTag(), "connection failed: " + t);
            // A failure is handled like a close: mark the connection lost and schedule a
            // reconnect.
            setConnected(webSocket, false);
        }
    }
}
