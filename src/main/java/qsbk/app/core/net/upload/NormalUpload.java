/*
 * Uploads one local file as a multipart POST to the upload host and reports the outcome to its
 * registered listeners. uploadFile builds the form and wraps the file part in ProgressBody, which
 * counts bytes as OkHttp writes them. The call then runs on OkHttp's own threads. Every progress
 * and result report is posted through mHandler to the main looper, so listeners are always called
 * and iterated on the main thread. All instances share one lazily built OkHttpClient. Each
 * instance keeps its own listener list.
 */
package qsbk.app.core.net.upload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;
import qsbk.app.core.R;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.utils.AppServices;

/**
 * Sends a file to the upload host with the key and token the server handed out for it. The file
 * goes as the multipart part "file", beside the fields "key", "token" and the caller's params. The
 * host answers a JSON object: err 0 and the file's "url" (plus whatever the upload created).
 */
public class NormalUpload {
    public static final String UPLOAD_PATH = "/upload";

    /**
     * Shared by every NormalUpload. It is created on first use inside the synchronized getClient,
     * so concurrent first uploads still build only one client.
     */
    private static OkHttpClient sClient;

    private final List<IUploadListener> mListeners = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private static synchronized OkHttpClient getClient() {
        if (sClient == null) {
            sClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
        }
        return sClient;
    }

    public static String getUploadUrl() {
        return ApiUrls.getApiDomain() + UPLOAD_PATH;
    }

    public void addUploadListener(IUploadListener listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    /**
     * Drops every listener at once; uploads still in flight keep running but report to nobody.
     */
    public void removeUploadListener() {
        mListeners.clear();
    }

    public void uploadFile(String path, final String key, String token, Map<String, String> params) {
        File file = path != null ? new File(path) : null;
        // A null path, a missing file or a directory ends at once with a failure report. No
        // request is made.
        if (file == null || !file.isFile()) {
            notifyStat("", false, getString(R.string.core_net_upload_no_file), null);
            return;
        }
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // Null key, token, or param names or values are left out rather than sent as empty fields.
        if (key != null) {
            body.addFormDataPart("key", key);
        }
        if (token != null) {
            body.addFormDataPart("token", token);
        }
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (param.getKey() != null && param.getValue() != null) {
                    body.addFormDataPart(param.getKey(), param.getValue());
                }
            }
        }
        final RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        // The file part goes last, after the text fields. It is wrapped so its bytes are counted
        // as they are written.
        body.addFormDataPart("file", file.getName(), new ProgressBody(fileBody, key));

        Request request;
        try {
            // OkHttp rejects a malformed URL (for example, from an unusable API domain) with
            // IllegalArgumentException. That case is reported as a network error.
            request = new Request.Builder().url(getUploadUrl()).post(body.build()).build();
        } catch (IllegalArgumentException e) {
            notifyStat("", false, getString(R.string.core_net_network_error), null);
            return;
        }
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Runs on an OkHttp thread. notifyStat moves the report to the main thread.
                notifyStat("", false, getString(R.string.core_net_network_error), null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                JSONObject json = null;
                try {
                    // A missing body becomes "", which JSONObject rejects, so it ends as a bad
                    // response.
                    json = new JSONObject(response.body() != null ? response.body().string() : "");
                } catch (IOException | JSONException e) {
                    // no readable reply
                } finally {
                    // Closing in finally frees the connection even when reading or parsing failed.
                    response.close();
                }
                if (json == null) {
                    notifyStat("", false, getString(R.string.core_net_bad_response), null);
                } else if (json.optInt("err", 0) != 0) {
                    notifyStat("", false, json.optString("err_msg"), json);
                } else {
                    notifyStat(json.optString("url"), true, null, json);
                }
            }
        });
    }

    private void notifyProgress(final String key, final double progress) {
        // Each report is posted separately, so listeners get them in the order they were made.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IUploadListener listener : mListeners) {
                    listener.uploadProgress(key, progress);
                }
            }
        });
    }

    private void notifyStat(final String url, final boolean success, final String info, final JSONObject result) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IUploadListener listener : mListeners) {
                    listener.uploadStat(url, success, info, result);
                }
            }
        });
    }

    private static String getString(int resId) {
        Context context = AppServices.getInstance().getAppContext();
        // Without an app context, the failure message is null.
        return context != null ? context.getString(resId) : null;
    }

    /** Reports how much of the file has been written. */
    private class ProgressBody extends RequestBody {
        private final RequestBody mDelegate;
        private final String mKey;

        ProgressBody(RequestBody delegate, String key) {
            mDelegate = delegate;
            mKey = key;
        }

        @Override
        public MediaType contentType() {
            return mDelegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return mDelegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final long total = contentLength();
            // A new counting sink is made on each writeTo call, so a repeated write starts again
            // from zero.
            Sink counting = new ForwardingSink(sink) {
                long written;
                int lastPercent = -1;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    // The percentage is truncated. For example, 500 of 2000 bytes gives 25, which
                    // is reported as 0.25. An unknown or zero length reports 100 straight away.
                    int percent = total > 0 ? (int) (written * 100 / total) : 100;
                    // Only a change in whole percent is posted, which caps the reports at about
                    // 101 per write.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        notifyProgress(mKey, percent / 100.0);
                    }
                }
            };
            // Okio's buffer sends larger chunks to the counting sink. The flush pushes the last
            // buffered bytes through it, so the final percentage is counted.
            BufferedSink buffered = Okio.buffer(counting);
            mDelegate.writeTo(buffered);
            buffered.flush();
        }
    }
}
