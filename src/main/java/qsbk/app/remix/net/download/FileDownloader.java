/*
 * Downloads one URL to a local file on a shared background pool and reports progress, success or
 * failure to one listener. downLoad checks connectivity on the caller's thread. A pool task then
 * connects, retries until HTTP 200 and passes the body stream to writeFile, which copies it in 8
 * KB chunks. The listener must be set before downLoad is called, because every path calls it
 * without a null check. Except in the offline case, callbacks arrive on a pool thread.
 */
package qsbk.app.remix.net.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import qsbk.app.core.utils.NetworkUtils;
import qsbk.app.core.utils.StorageUtils;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;

public class FileDownloader {

    /**
     * Retries left after the first connection. The loop in downLoad decrements it and nothing
     * resets it, so one instance makes at most three connections across all of its calls.
     */
    private int mRetryCount = 2;
    private DownloadListener mDownloadListener;
    private String mFileUrl;

    /**
     * Shared by all instances. It runs 5 core threads, then queues 3 tasks, then grows to 10
     * threads. When all 10 are busy and the queue is full, the oldest queued download is discarded
     * and its listener never hears back.
     */
    private static ThreadPoolExecutor sDownloadPoolExecutor = new ThreadPoolExecutor(5, 10, 500,
            TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(3), new ThreadPoolExecutor.DiscardOldestPolicy());

    public FileDownloader(String fileUrl){
        mFileUrl = fileUrl;
    }

    /**
     * add download listener
     * @param listener ref DownloadListener
     */
    public void addDownloadListener(DownloadListener listener){
        mDownloadListener = listener;
    }
    
    public void removeListener(){
        mDownloadListener = null;
    }

    /**
     * download file method
     * @param localPath saved local path
     * @param fileName file name
     */
    public void downLoad(final String localPath, final String fileName){

        // When offline it fails at once on the calling thread, and no pool task is queued.
        if (!NetworkUtils.getInstance().isNetworkAvailable()) {
            mDownloadListener.onFailed(mFileUrl, AppController.getAppContext().getString(R.string.net_not_connected));
            return;
        }

        sDownloadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection httpConnection = buildURLConnection(mFileUrl);
                    // reconnect while the response is not OK and retries remain
                    while(HttpURLConnection.HTTP_OK != httpConnection.getResponseCode()) {
                        // getResponseCode sends the request, so each pass makes a real request.
                        // With mRetryCount at 2 the order is connect, retry, retry, then throw if
                        // the third response is still not 200.
                        if (mRetryCount > 0){
                            httpConnection = buildURLConnection(mFileUrl);
                            mRetryCount--;
                        } else {
                            throw new IOException("Unexpected response code: " + httpConnection.getResponseCode());
                        }
                    }
                    int contentLength = httpConnection.getContentLength();
                    InputStream inputStream = httpConnection.getInputStream();
                    writeFile(localPath, fileName, inputStream, contentLength);
                    inputStream.close();

                    mDownloadListener.onSuccess(mFileUrl);
                } catch (IOException e) {
                    e.printStackTrace();
                    mDownloadListener.onFailed(mFileUrl, AppController.getAppContext().getString(R.string.net_download_fail));
                }
            }
        });
    }

    /**
     * http connection
     * @param url url
     * @return HttpURLConnection ref
     * @throws IOException
     */
    private HttpURLConnection buildURLConnection(String url) throws IOException {
        HttpURLConnection httpConnection = (HttpURLConnection) new URL(url).openConnection();
        httpConnection.setConnectTimeout(10000);
        httpConnection.setReadTimeout(60000);
        return httpConnection;
    }

    /**
     * save file to local
     * @param localPath localpath
     * @param fileName filename
     * @param inputStream inputsream
     * @param contentLength content length
     */
    private void writeFile(String localPath, String fileName, InputStream inputStream, int contentLength) throws IOException {
        FileOutputStream fileOutputStream = null;
        if (StorageUtils.isSDCardMounted()) {
            try {
                File savedFile = StorageUtils.createNewFile(localPath, fileName);
                byte[] buffer = new byte[8 * 1024];
                int bytesRead;
                fileOutputStream = new FileOutputStream(savedFile);
                int process = 0;
                // Progress is the cumulative byte count, reported once per read. For example, with
                // full 8 KB reads a 20000-byte body reports 8192, 16384 and then 20000, each with
                // the same contentLength.
                while (-1 != (bytesRead = inputStream.read(buffer))) {
                    fileOutputStream.write(buffer, 0, bytesRead);
                    fileOutputStream.flush();
                    process += bytesRead;
                    mDownloadListener.onProgress(mFileUrl, process, contentLength);
                }
                fileOutputStream.flush();
            } finally {
                // The output file is closed whether the copy finished or a read or write threw.
                // The exception still reaches the pool task, which reports onFailed.
                if(null!=fileOutputStream){
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }else{
            mDownloadListener.onFailed(mFileUrl, AppController.getAppContext().getString(R.string.net_sdcard_not_mount));
        }
    }

}
