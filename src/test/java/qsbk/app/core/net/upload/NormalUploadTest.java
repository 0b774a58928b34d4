/*
 * Uploads a real temporary file through NormalUpload to a JDK HttpServer registered at
 * NormalUpload.UPLOAD_PATH. The test points ApiUrls at that server and restores the previous
 * domain in tearDown. The handler captures the multipart body and replies with a url and an id,
 * which must reach the listener's uploadStat. A second test checks that a missing file is reported
 * as a failure with no server involved.
 */
package qsbk.app.core.net.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.utils.AppServices;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NormalUploadTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private HttpServer mServer;
    /**
     * Set only by the test that changes the domain. While it is null, tearDown leaves ApiUrls
     * alone.
     */
    private String mOldDomain;

    @After
    public void tearDown() {
        if (mServer != null) mServer.stop(0);
        if (mOldDomain != null) ApiUrls.setApiDomain(mOldDomain);
    }

    @Test
    public void sendsTheFileWithKeyTokenAndParamsAndReportsTheUrl() throws Exception {
        AppServices.init(RuntimeEnvironment.getApplication(), 2, "key", "test");
        // A one-element array lets the handler lambda store the body it read.
        final String[] body = new String[1];
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext(NormalUpload.UPLOAD_PATH, exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) bytes.write(buf, 0, n);
            body[0] = bytes.toString("UTF-8");
            // NormalUpload reports the url from this reply to uploadStat, along with the whole
            // JSON, where id is 5.
            byte[] reply = "{\"err\":0,\"url\":\"http://files/avatar/k1\",\"id\":5}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
            out.close();
        });
        mServer.start();
        mOldDomain = ApiUrls.getApiDomain();
        // Requests go to this domain plus UPLOAD_PATH, which is the only context the server
        // handles.
        ApiUrls.setApiDomain("http://127.0.0.1:" + mServer.getAddress().getPort());

        File file = mFolder.newFile("avatar.jpg");
        FileOutputStream out = new FileOutputStream(file);
        out.write("JPEGDATA".getBytes("UTF-8"));
        out.close();

        final List<String> stats = new ArrayList<>();
        final List<Double> progress = new ArrayList<>();
        NormalUpload upload = new NormalUpload();
        upload.addUploadListener(new IUploadListener() {
            @Override
            public void uploadProgress(String key, double p) {
                progress.add(p);
            }

            @Override
            public void uploadStat(String url, boolean success, String info, JSONObject result) {
                // Records the reported url, the success flag and the id read from the reply JSON.
                stats.add(url + " " + success + " " + result.optInt("id"));
            }
        });
        Map<String, String> params = new HashMap<>();
        params.put("user_id", "42");
        // The key "k1", the token "tok" and the params map each become a form part next to the
        // file.
        upload.uploadFile(file.getPath(), "k1", "tok", params);

        // Waits up to ten seconds for the stat, running main-looper work on each pass.
        long end = System.currentTimeMillis() + 10000;
        while (stats.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("[http://files/avatar/k1 true 5]", stats.toString());
        // The last progress value reported is exactly 1.0.
        assertEquals(1.0, progress.get(progress.size() - 1), 0.0);
        // Each text part carries a Content-Length header that matches its value's byte length
        // ("k1" is 2, "tok" is 3, "42" is 2), followed by a blank CRLF line.
        assertTrue(body[0].contains("name=\"key\"\r\nContent-Length: 2\r\n\r\nk1"));
        assertTrue(body[0].contains("name=\"token\"\r\nContent-Length: 3\r\n\r\ntok"));
        assertTrue(body[0].contains("name=\"user_id\"\r\nContent-Length: 2\r\n\r\n42"));
        // The file part is named "file" and takes its filename from the file's last path segment.
        assertTrue(body[0].contains("name=\"file\"; filename=\"avatar.jpg\""));
        assertTrue(body[0].contains("JPEGDATA"));
    }

    @Test
    public void missingFileFailsAtOnce() throws Exception {
        AppServices.init(RuntimeEnvironment.getApplication(), 2, "key", "test");
        final List<String> stats = new ArrayList<>();
        NormalUpload upload = new NormalUpload();
        upload.addUploadListener(new IUploadListener() {
            public void uploadProgress(String key, double p) { }
            public void uploadStat(String url, boolean success, String info, JSONObject result) {
                stats.add(success + " " + info + " " + result);
            }
        });
        // Nothing named "none" is ever created in the folder. A null params map is accepted.
        upload.uploadFile(new File(mFolder.getRoot(), "none").getPath(), "k", "t", null);
        // One idle is enough, because the failure is reported without any network round trip.
        shadowOf(Looper.getMainLooper()).idle();

        // Reports failure with its message and a null result.
        assertEquals("[false The file to upload is missing null]", stats.toString());
    }
}
