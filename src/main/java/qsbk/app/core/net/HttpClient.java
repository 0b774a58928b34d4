/*
 * One shared OkHttp client turns each get or post into an asynchronous call and reports back
 * through the RequestCallback on the main thread: first onPreExecute, then onSuccess or onFailed,
 * then onFinished. execute builds the request from the callback's params and headers and enqueues
 * it. On the OkHttp thread it reads the body, parses it and decides the outcome. Each path,
 * including a url that cannot be built, ends in one result call followed by onFinished. Unique
 * tags sit in a set shared by caller threads and the main thread, so the set is guarded by its own
 * lock.
 */
package qsbk.app.core.net;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import qsbk.app.core.R;
import qsbk.app.core.net.dns.HttpDnsResolver;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.provider.UserInfoProvider;
import qsbk.app.core.utils.AppConstants;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.Logger;

/**
 * Talks to the server. A GET sends the callback's params in the query string, a POST sends them
 * form-encoded; the callback's headers are added to the defaults, which carry the logged-in user's
 * token ("qbtoken"), id ("user_id") and source ("source") and the app flag ("app"). A reply is a
 * JSON object whose int "err" is 0 on success, with "err_msg" otherwise; ERR_LOGIN_INVALID also logs
 * the user out. Callbacks run on the main thread. Host names are resolved through HttpDnsResolver.
 */
public class HttpClient {
    private static final String TAG = HttpClient.class.getSimpleName();

    /** The request could not reach the server or read its reply. */
    public static final int ERR_NETWORK = -1;
    /** The server's reply was not a JSON object. */
    public static final int ERR_BAD_RESPONSE = -2;
    /** The server no longer knows the user's login token (apart from -401, a call made without one). */
    public static final int ERR_LOGIN_INVALID = -402;
    /** Sent when the server ends the login; screens that keep the user's login data drop it. */
    public static final String ACTION_FORCE_LOGOUT = "qsbk.app.FORCE_LOGOUT";

    private static HttpClient sInstance;

    private final OkHttpClient mClient;
    /**
     * Bound to the main looper, so posted runnables always run on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** Tags of requests in flight that asked to be the only one with their tag. */
    private final Set<String> mUniqueTags = new HashSet<>();

    private HttpClient() {
        // Host names go through HttpDnsResolver; a connect gives up after 15 seconds and a read or
        // write after 30, each ending in onFailure as ERR_NETWORK.
        mClient = new OkHttpClient.Builder()
                .dns(new HttpDnsResolver())
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Lazily created and synchronized, so only one client and one tag set exist.
     */
    public static synchronized HttpClient getInstance() {
        if (sInstance == null) {
            sInstance = new HttpClient();
        }
        return sInstance;
    }

    public void get(String url, RequestCallback callback) {
        get(url, callback, null, false);
    }

    public void get(String url, RequestCallback callback, String tag) {
        get(url, callback, tag, false);
    }

    /**
     * With unique true, the request is dropped while another unique request with the same tag is
     * still in flight (a second tap on a button sends nothing).
     */
    public void get(String url, RequestCallback callback, String tag, boolean unique) {
        execute(false, url, callback, tag, unique);
    }

    public void post(String url, RequestCallback callback) {
        post(url, callback, null, false);
    }

    public void post(String url, RequestCallback callback, String tag) {
        post(url, callback, tag, false);
    }

    public void post(String url, RequestCallback callback, String tag, boolean unique) {
        execute(true, url, callback, tag, unique);
    }

    private void execute(boolean post, String url, final RequestCallback callback, String tag, boolean unique) {
        // A request is unique only when it has a tag; a unique request with a null tag runs
        // normally.
        final String uniqueTag = unique && tag != null ? tag : null;
        if (uniqueTag != null) {
            synchronized (mUniqueTags) {
                // add returns false when the tag is already in flight; the request is then dropped
                // without any callback, not even onPreExecute.
                if (!mUniqueTags.add(uniqueTag)) {
                    Logger.d(TAG, "request " + tag + " already running");
                    return;
                }
            }
        }
        // Runs at once when called on the main thread, else it is posted; posted runnables keep
        // their order, so onPreExecute still comes before the result.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                callback.onPreExecute();
            }
        });

        Request request;
        try {
            // A malformed url throws IllegalArgumentException here; it is reported as a network
            // error so the tag is released and onFinished still runs.
            request = buildRequest(post, url, callback.getParams(), callback.getHeaders(), tag);
        } catch (IllegalArgumentException e) {
            deliverFailure(callback, uniqueTag, ERR_NETWORK, getString(R.string.core_net_network_error));
            return;
        }
        Logger.d(TAG, request.method() + " " + request.url());
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.d(TAG, "request failed: " + e);
                deliverFailure(callback, uniqueTag, ERR_NETWORK, getString(R.string.core_net_network_error));
            }

            @Override
            public void onResponse(Call call, Response response) {
                String body;
                try {
                    // A missing body is read as empty text, which then fails JSON parsing as
                    // ERR_BAD_RESPONSE.
                    body = response.body() != null ? response.body().string() : "";
                } catch (IOException e) {
                    deliverFailure(callback, uniqueTag, ERR_NETWORK, getString(R.string.core_net_network_error));
                    return;
                } finally {
                    // Closing in finally frees the connection whether or not the read succeeded.
                    response.close();
                }
                JSONObject json;
                try {
                    // The HTTP status is not checked; only whether the body is a JSON object, and
                    // its err value, decide the result.
                    json = new JSONObject(body);
                } catch (JSONException e) {
                    deliverFailure(callback, uniqueTag, ERR_BAD_RESPONSE, getString(R.string.core_net_bad_response));
                    return;
                }
                // A reply without err counts as success, e.g. {"data":1} goes to onSuccess.
                final int err = json.optInt("err", 0);
                if (err == 0) {
                    final ApiResponse apiResponse = new ApiResponse(body, json);
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            // The tag is released before onSuccess, so the callback may start the
                            // same unique request again from there.
                            finishTag(uniqueTag);
                            callback.onSuccess(apiResponse);
                            callback.onFinished();
                        }
                    });
                } else {
                    if (err == ERR_LOGIN_INVALID) {
                        // Posted before the failure, so on the main thread the logout runs before
                        // onFailed reaches the callback.
                        forceLogout(json.optString("err_msg"));
                    }
                    // A server error passes its own err as the code and err_msg as the text, which
                    // is "" when err_msg is absent.
                    deliverFailure(callback, uniqueTag, err, json.optString("err_msg"));
                }
            }
        });
    }

    private Request buildRequest(boolean post, String url, Map<String, String> params, Map<String, String> headers, String tag) {
        Request.Builder builder = new Request.Builder().tag(tag);
        // Defaults go in first and the callback's headers over them, so a callback header with the
        // same name wins.
        Map<String, String> allHeaders = new HashMap<>(getDefaultHeaders());
        if (headers != null) {
            allHeaders.putAll(headers);
        }
        for (Map.Entry<String, String> header : allHeaders.entrySet()) {
            // Null names or values are skipped, e.g. a logged-in user with a null token sends no
            // qbtoken.
            if (header.getKey() != null && header.getValue() != null) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        if (post) {
            FormBody.Builder form = new FormBody.Builder();
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    if (param.getKey() != null && param.getValue() != null) {
                        form.add(param.getKey(), param.getValue());
                    }
                }
            }
            // POST params go in a form body, and the url is used unchanged.
            builder.url(url).post(form.build());
        } else {
            // HttpUrl.get throws IllegalArgumentException for a malformed url; execute catches it.
            HttpUrl httpUrl = HttpUrl.get(url);
            if (params != null && !params.isEmpty()) {
                HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
                for (Map.Entry<String, String> param : params.entrySet()) {
                    if (param.getKey() != null && param.getValue() != null) {
                        // addQueryParameter encodes each pair and appends it to any query already
                        // in the url.
                        urlBuilder.addQueryParameter(param.getKey(), param.getValue());
                    }
                }
                httpUrl = urlBuilder.build();
            }
            builder.url(httpUrl).get();
        }
        return builder.build();
    }

    private Map<String, String> getDefaultHeaders() {
        Map<String, String> headers = new HashMap<>();
        // Built anew for each request, so the headers always match the current login.
        headers.put("app", "" + AppConstants.APP_FLAG);
        UserInfoProvider provider = AppServices.getInstance().getUserInfoProvider();
        if (provider != null && provider.isLogin()) {
            headers.put("qbtoken", provider.getToken());
            headers.put("user_id", "" + provider.getUserId());
            headers.put("source", "" + provider.getUserOrigin());
        }
        return headers;
    }

    /**
     * Frees the tag first, then gives the callback onFailed followed by onFinished on the main
     * thread.
     */
    private void deliverFailure(final RequestCallback callback, final String uniqueTag, final int code, final String msg) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                finishTag(uniqueTag);
                callback.onFailed(code, msg);
                callback.onFinished();
            }
        });
    }

    /** Logs the user out (once, however many calls come back so) and tells the app's screens. */
    private void forceLogout(final String msg) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                UserInfoProvider provider = AppServices.getInstance().getUserInfoProvider();
                // Acts only while the user is still logged in, and each such check runs in turn on
                // the main thread, so once onLogout has ended the login, later ERR_LOGIN_INVALID
                // replies neither log out again nor broadcast.
                if (provider != null && provider.isLogin()) {
                    provider.onLogout(msg);
                    AppServices.getInstance().getAppContext().sendBroadcast(new Intent(ACTION_FORCE_LOGOUT));
                }
            }
        });
    }

    private void finishTag(String uniqueTag) {
        // Called on the main thread while add runs on caller threads, hence the lock.
        if (uniqueTag != null) {
            synchronized (mUniqueTags) {
                mUniqueTags.remove(uniqueTag);
            }
        }
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }

    private static String getString(int resId) {
        Context context = AppServices.getInstance().getAppContext();
        // Null when no app context is set yet, in which case the failure text is null.
        return context != null ? context.getString(resId) : null;
    }
}
