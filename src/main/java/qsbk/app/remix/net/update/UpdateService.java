/*
 * A started service that downloads a new APK, shows its percentage progress as a notification,
 * then opens the system installer on the file. startService uses the static isUpgrading flag so
 * only one update runs at a time. onStartCommand reads the URL and starts a FileDownloader. Its
 * callbacks arrive on a pool thread and become messages for mHandler. The handler refreshes the
 * notification, then on success launches the install intent or on failure shows a toast. Both end
 * states stop the service and clear isUpgrading.
 */
package qsbk.app.remix.net.update;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;

import qsbk.app.core.utils.FileUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.remix.R;
import qsbk.app.remix.net.download.DownloadListener;
import qsbk.app.remix.net.download.FileDownloader;
import qsbk.app.remix.util.NotificationHelper;
import qsbk.app.remix.util.StoragePaths;

public class UpdateService extends Service {
    private final String TAG = UpdateService.class.getSimpleName();

    /**
     * service action
     */
    public static final String SERVICE_ACTION = "com.kklink.yuexia.service.versionupdate";
    /**
     * apk file url
     */
    public static final String APK_URL = "apk_url";

    /**
     * handler msg
     */
    private final int MSG_LOADING = 1;
    private final int MSG_LOAD_SUCCESS = 2;
    private final int MSG_LOAD_FAILED = 3;

    /**
     * notification mNotifiManager
     */
    private NotificationManager mNotifiManager;
    /**
     * current loading progress
     */
    private int mLoadingProcess;
    /**
     * The last percentage shown. Only higher values refresh the notification, so at most about 100
     * updates are posted.
     */
    private int mOldProcess = 0;
    private String mApkUrl;
    /**
     * Must name the same file as the directory and name passed to downLoad in downLoadApk, because
     * both the deletion and the install intent use this path.
     */
    private String mApkFileLocalPath = StoragePaths.getRoot() + "/Remix.apk";

    /**
     * Static, so it outlives service instances. It is set when the start intent is sent and
     * cleared only in the handler's end states or on a start error, so calls made during a
     * download are ignored.
     */
    private static boolean isUpgrading = false;
    
    public static void startService(Context context, String newApkUrl){
        // For an empty or null URL nothing starts and the flag is left unchanged.
        if (TextUtils.isEmpty(newApkUrl))
            return;
        Logger.d("UpdateService", "isUpgrading: " + isUpgrading);
        if(!isUpgrading){
            Intent service = new Intent(context, UpdateService.class);
            service.setAction(SERVICE_ACTION);
            service.putExtra(UpdateService.APK_URL, newApkUrl);
            context.startService(service);
            isUpgrading = true;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try{
            // A null intent, or any failure while starting the download, lands in the catch. The
            // catch stops the service and clears the flag so a later startService can try again.
            mApkUrl = intent.getStringExtra(APK_URL);
            downLoadApk();
        }catch (Exception e){
            e.printStackTrace();
            stopSelf();
            isUpgrading = false;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * download apk
     */
    private void downLoadApk(){
        mNotifiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Logger.d(TAG, "download start...");
        FileDownloader fileDownloader = new FileDownloader(mApkUrl);
        fileDownloader.addDownloadListener(new DownloadListener() {
            @Override
            public void onSuccess(String fileUrl) {
                sendMsg(MSG_LOAD_SUCCESS, 0);
            }

            @Override
            public void onProgress(String fileUrl, int progress, int totalSize) {
                // Integer percent: 4096 of 16384 bytes gives 4096*100/16384 = 25.
                sendMsg(MSG_LOADING, progress * 100 / totalSize);
            }

            @Override
            public void onFailed(String fileUrl, String error) {
                mHandler.sendEmptyMessage(MSG_LOAD_FAILED);
            }
        });
        // Removes any earlier APK at the target path before the new download starts.
        FileUtils.deleteFileIfExist(mApkFileLocalPath);
        fileDownloader.downLoad(StoragePaths.getRoot(), "Remix.apk");
    }

    /**
     * Built with no Looper argument, so it is bound to the thread that constructs the service. All
     * notification, toast and install work runs there rather than on the download thread.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case MSG_LOADING:
                        mLoadingProcess = msg.arg1;
                        if (mLoadingProcess > mOldProcess){
                            displayNotificationMessage(mLoadingProcess);
                            mOldProcess = mLoadingProcess;
                        }
                        break;
                    case MSG_LOAD_SUCCESS:
                        /*安装*/
                        mNotifiManager.cancel(0);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Logger.d(TAG, mApkFileLocalPath);
                        intent.setDataAndType(Uri.fromFile(new File(mApkFileLocalPath)), "application/vnd.android.package-archive");
                        // Required because the activity is started from a Service context, which
                        // has no task of its own.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        stopSelf();
                        isUpgrading = false;
                        break;
                    case MSG_LOAD_FAILED:
                        Toast.makeText(UpdateService.this, getString(R.string.net_download_fail), Toast.LENGTH_SHORT).show();
                        stopSelf();
                        isUpgrading = false;
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * notify message
     * @param currentProcess current process
     */
    private void displayNotificationMessage(int currentProcess) {
        NotificationHelper.instance()
                .showNotification(getApplicationContext(),
                        "update_progress",
                        getString(R.string.net_update_processing),
                        getString(R.string.net_current_process) + ": " + currentProcess + "%",
                        currentProcess,
                        System.currentTimeMillis(),
                        null);
    }

    /**
     * Packs the percentage into arg1. The success message sends 0, which the handler ignores.
     */
    private void sendMsg(int what, int obj){
        Message msg = new Message();
        msg.what = what;
        msg.arg1 = obj;
        mHandler.sendMessage(msg);
    }
}
