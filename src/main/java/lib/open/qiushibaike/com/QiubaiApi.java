/*
 * Fetches the signed-in user's profile from the open platform and returns the raw JSON text for
 * the caller to parse. It builds the query url from the token and open id, sends one blocking GET
 * and reads the whole reply. It blocks until the reply is read, so it must run off the main
 * thread, for example inside a QiubaiRequestTask's getJSONResp.
 */
package lib.open.qiushibaike.com;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Calls of the open platform's api, made with a signed-in user's access token.
 */
public class QiubaiApi {

    private static final String API_HOST = "https://open.sdk.example";
    private static final String USER_INFO = API_HOST + "/api/user/info";

    private static final int TIMEOUT = 15 * 1000;

    /**
     * The user's profile as JSON (nick, icon, ...).
     */
    public String getUserInfo(String accessToken, String openId) throws IOException {
        // Both values are URL-encoded as UTF-8, and String.valueOf turns a null token or open id
        // into the text "null" rather than failing.
        String url = USER_INFO + "?access_token=" + URLEncoder.encode(String.valueOf(accessToken), "UTF-8")
                + "&open_id=" + URLEncoder.encode(String.valueOf(openId), "UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Each timeout is 15 seconds, so a stalled server ends the call with an IOException.
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        try {
            int code = connection.getResponseCode();
            // Anything but 200 ends the call with an IOException that carries the status, e.g.
            // "http status 401", and no body is read.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("http status " + code);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // Reads the whole body in 4 KB chunks until the end of the stream, then decodes it as
            // UTF-8.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            // Runs on every path, including the status exception, so the connection is always
            // released.
            connection.disconnect();
        }
    }
}
