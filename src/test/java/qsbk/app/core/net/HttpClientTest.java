/*
 * Drives HttpClient against a JDK HttpServer on a free local port. The server writes one line per
 * request into mSeen and answers with whatever mReply holds at that moment. Recorder captures the
 * order of the RequestCallback hooks. await idles the main looper until onFinished arrives, so the
 * callbacks the client queues there can run. The tests cover GET and POST encoding, the token
 * header from the installed UserInfoProvider, server error codes, non-JSON replies, refused
 * connections, dropping of duplicate unique requests and the JSONObject callback.
 */
package qsbk.app.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.model.CommonVideo;
import qsbk.app.core.model.User;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.provider.UserInfoProvider;
import qsbk.app.core.utils.AppServices;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpClientTest {
    private HttpServer mServer;
    private String mBase;
    /** What the server saw: method, query, body, the token header and the content type. */
    private final List<String> mSeen = new ArrayList<>();
    private String mReply;

    @Before
    public void setUp() throws Exception {
        AppServices.init(RuntimeEnvironment.getApplication(), 2, "key", "test");
        // Port 0 lets the system pick a free port. A backlog of 0 makes HttpServer use the system
        // default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) body.write(buf, 0, n);
            // Guards the list, because the handler runs on the server's own thread, not the test
            // thread.
            synchronized (mSeen) {
                // The fields are separated by single spaces, and absent parts print as null. A GET
                // with no body therefore gives two adjacent spaces, as in "GET page=2  null null".
                mSeen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
                        + body.toString("UTF-8") + " " + exchange.getRequestHeaders().getFirst("qbtoken")
                        + " " + exchange.getRequestHeaders().getFirst("Content-Type"));
            }
            // mReply must be set before the request is sent. Its byte length becomes the fixed
            // Content-Length of the reply.
            byte[] reply = mReply.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
            out.close();
        });
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
        // Removes the logged-in provider installed by the POST test, so later tests send no token.
        AppServices.getInstance().setUserInfoProvider(null);
    }

    /** Records the calls a request makes, in order. */
    private static class Recorder extends RequestCallback {
        /**
         * Hook names in call order. A failure is recorded with its code and message, so the tests
         * can compare whole sequences.
         */
        final List<String> calls = new ArrayList<>();
        final Map<String, String> params;
        ApiResponse response;

        Recorder(Map<String, String> params) {
            this.params = params;
        }

        @Override
        public Map<String, String> getParams() {
            // Supplies the request parameters to the client. Null means the request carries none.
            return params;
        }

        @Override
        public void onPreExecute() {
            calls.add("pre");
        }

        @Override
        public void onSuccess(ApiResponse response) {
            this.response = response;
            calls.add("success");
        }

        @Override
        public void onFailed(int code, String msg) {
            calls.add("failed " + code + " " + msg);
        }

        @Override
        public void onFinished() {
            calls.add("finished");
        }
    }

    /**
     * Gives a request up to ten seconds. Each pass runs queued main-looper work, then sleeps so
     * the network thread can progress. The test fails if onFinished never arrives.
     */
    private static void await(Recorder recorder) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!recorder.calls.contains("finished") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("request finished", recorder.calls.contains("finished"));
    }

    private static Map<String, String> params(String key, String value) {
        Map<String, String> params = new HashMap<>();
        params.put(key, value);
        return params;
    }

    @Test
    public void getSendsParamsInQueryAndHandsTheParsedReplyToOnSuccess() throws Exception {
        mReply = "{\"err\":0,\"count\":3}";
        Recorder recorder = new Recorder(params("page", "2"));
        HttpClient.getInstance().get(mBase + "/v1/list", recorder);
        await(recorder);

        // Success is bracketed by pre and finished, with nothing else in between.
        assertEquals("[pre, success, finished]", recorder.calls.toString());
        assertEquals(3, recorder.response.getSimpleDataInt("count"));
        assertEquals(mReply, recorder.response.response);
        // GET puts the parameters in the query and sends an empty body. No provider is installed
        // here, so there is no qbtoken and no Content-Type.
        assertEquals("GET page=2  null null", mSeen.get(0));
    }

    @Test
    public void postSendsParamsAsFormAndTheTokenOfTheLoggedInUser() throws Exception {
        AppServices.getInstance().setUserInfoProvider(new LoggedIn("tok1"));
        mReply = "{\"err\":0}";
        Recorder recorder = new Recorder(params("name", "a b"));
        HttpClient.getInstance().post(mBase + "/v1/edit", recorder);
        await(recorder);

        assertEquals("[pre, success, finished]", recorder.calls.toString());
        // POST leaves the query empty and form-encodes the body, with the space written as %20.
        // The qbtoken header carries LoggedIn's getToken value.
        assertEquals("POST null name=a%20b tok1 application/x-www-form-urlencoded", mSeen.get(0));
    }

    @Test
    public void serverErrorCodeReachesOnFailedWithItsMessage() throws Exception {
        // The HTTP status is 200, but a non-zero err sends its value and err_msg to onFailed.
        mReply = "{\"err\":-303,\"err_msg\":\"gone\"}";
        Recorder recorder = new Recorder(null);
        HttpClient.getInstance().get(mBase + "/v1/video", recorder);
        await(recorder);

        assertEquals("[pre, failed -303 gone, finished]", recorder.calls.toString());
    }

    @Test
    public void replyThatIsNotJsonFailsWithBadResponse() throws Exception {
        mReply = "<html>oops</html>";
        Recorder recorder = new Recorder(null);
        HttpClient.getInstance().get(mBase + "/", recorder);
        await(recorder);

        // Index 1 is the outcome that follows "pre". An HTML reply cannot be parsed as JSON, so it
        // fails with ERR_BAD_RESPONSE.
        assertEquals("failed " + HttpClient.ERR_BAD_RESPONSE + " The server sent an unreadable reply", recorder.calls.get(1));
    }

    @Test
    public void refusedConnectionFailsWithNetworkError() throws Exception {
        // Stopping the server first makes the connection fail, which maps to ERR_NETWORK.
        mServer.stop(0);
        Recorder recorder = new Recorder(null);
        HttpClient.getInstance().get(mBase + "/v1/list", recorder);
        await(recorder);

        assertEquals("failed " + HttpClient.ERR_NETWORK + " Network error, please try again", recorder.calls.get(1));
    }

    @Test
    public void uniqueRequestIsDroppedWhileOneWithItsTagRuns() throws Exception {
        mReply = "{\"err\":0}";
        Recorder first = new Recorder(null);
        Recorder second = new Recorder(null);
        // Both posts share the tag "vote" with the unique flag set. They are issued back to back,
        // so the second arrives while the first is still running.
        HttpClient.getInstance().post(mBase + "/v1/like", first, "vote", true);
        HttpClient.getInstance().post(mBase + "/v1/like", second, "vote", true);
        await(first);

        // The dropped request gets no callbacks at all, not even onPreExecute, and never reaches
        // the server.
        assertTrue(second.calls.isEmpty());
        assertEquals(1, mSeen.size());
    }

    @Test
    public void jsonCallbackGetsTheReplyObject() throws Exception {
        mReply = "{\"err\":0,\"status\":1}";
        final List<JSONObject> got = new ArrayList<>();
        // Serves only as a finish flag for await, because the JSON callback is not a Recorder.
        final Recorder done = new Recorder(null);
        HttpClient.getInstance().get(mBase + "/v1/live", new JsonHttpCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                got.add(response);
            }

            @Override
            public void onFinished() {
                done.calls.add("finished");
            }
        });
        await(done);

        assertEquals(1, got.get(0).optInt("status"));
    }

    /**
     * A provider stub. Only getToken, getUser (origin 2, id 7) and isLogin return values; every
     * other method does nothing.
     */
    private static class LoggedIn extends UserInfoProvider {
        private final String mToken;
        LoggedIn(String token) { mToken = token; }
        public void toLogin(Activity activity, int requestCode) { }
        public void onLogout(String message) { }
        public User getUser() { User u = new User(); u.origin = 2; u.origin_id = 7; return u; }
        public void setUser(User user) { }
        public void setToken(String token) { }
        public String getToken() { return mToken; }
        public void setUserSig(String userSig) { }
        public String getUserSig() { return null; }
        public boolean isLogin() { return true; }
        public void setCertificate(long certificate) { }
        public long getCertificate() { return 0; }
        public long getBalance() { return 0; }
        public void setBalance(long balance) { }
        public void toUserPage(Activity activity, User user) { }
        public void toShare(Activity activity, CommonVideo video, String pageId, int shareType) { }
        public void toMain(Activity activity) { }
        public void toMobileBind(Activity activity) { }
    }
}
