/*
 * Drives the app's screens under Robolectric for the feed tests, and gives one direct HTTP path
 * that acts as a second device. logIn and openMain each build an activity through its full setup,
 * then poll with AppTests.await until the app reaches the wanted state. openMain uses shownVideo
 * as its readiness check, and tests call shownVideo again to reach the feed page on screen. postAs
 * leaves the UI aside: it signs in over OkHttp and posts a form with the token it gets back. drag
 * makes a touch gesture for pull tests, and no method keeps state of its own.
 */
package qsbk.app.remix.ui.feed;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.remix.AppTests;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.login.MobileLoginActivity;

/** What the feed's job tests do on the app's screens: log in, find the video the hot feed shows; and what another phone does. */
public class FeedScreens {

    /** Logs in on the app's phone login screen with a seed account (password 123456). */
    public static void logIn(String phone) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MobileLoginActivity.class);
        // setup() runs the activity through create, start and resume and makes it visible, so its
        // views exist before the fields are filled in.
        MobileLoginActivity login = Robolectric.buildActivity(MobileLoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.et_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.et_pwd)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        // A refused login leaves the screen open, so this wait is where a wrong or unknown seed
        // account shows up.
        AppTests.await(login::isFinishing);
    }

    /** Another phone: signs in with a seed account and posts the form to the server as that user, who is granted it. */
    public static void postAs(String phone, String url, String... form) throws IOException, JSONException {
        // A new client of its own, separate from the app's, plays the other phone.
        OkHttpClient client = new OkHttpClient();
        // The sign-in form carries the phone number and a fixed password value; if the reply holds
        // no token, getString throws JSONException.
        FormBody login = new FormBody.Builder().add("phone_number", phone).add("password", "e14fcd72fc01736928c70c08a0328de5").build();
        try (Response reply = client.newCall(new Request.Builder().url(ApiUrls.MOBILE_SIGNIN).post(login).build()).execute()) {
            String token = new JSONObject(reply.body().string()).getString("token");
            FormBody.Builder body = new FormBody.Builder();
            // form is read as name/value pairs: ("content", "hi", "id", "7") adds two fields; an
            // odd-length array throws ArrayIndexOutOfBoundsException at its last name.
            for (int i = 0; i < form.length; i += 2) {
                body.add(form[i], form[i + 1]);
            }
            // The token from sign-in goes in the qbtoken header, and try-with-resources closes
            // both responses.
            try (Response done = client.newCall(new Request.Builder().url(url).header("qbtoken", token).post(body.build()).build()).execute()) {
                JSONObject answer = new JSONObject(done.body().string());
                // err 0 means success; the whole answer is the assertion message, so a refusal
                // shows what the server said.
                assertEquals(answer.toString(), 0, answer.getInt("err"));
            }
        }
    }

    /** Opens the main screen as the splash screen does and waits for the hot feed's first video. */
    public static MainActivity openMain() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        AppTests.await(() -> shownVideo(main) != null);
        return main;
    }

    /** The page of the hot feed that is on screen, or null while there is none. */
    public static FeedFragment shownVideo(MainActivity main) {
        // Before the main screen has attached the fragment tagged "hot", or before it has made its
        // view, there is no page yet.
        Fragment hot = main.getSupportFragmentManager().findFragmentByTag("hot");
        if (hot == null || hot.getView() == null) {
            return null;
        }
        // Several feed pages can be alive at once; only one that is resumed, has a user-visible
        // hint and a view counts, and the first such page is returned.
        for (Fragment f : hot.getChildFragmentManager().getFragments()) {
            if (f instanceof FeedFragment && f.isResumed() && f.getUserVisibleHint() && f.getView() != null) {
                return (FeedFragment) f;
            }
        }
        return null;
    }

    /** Drags a finger over the view from its middle, down (dy > 0) or up, as a pull does. */
    public static void drag(View view, float dy) {
        // All events share down time t, and their event times step 10 ms apart so the view sees a
        // real speed.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Twenty moves spread dy evenly: with dy = 200 the finger is 10, 20 ... 200 px below the
        // centre, and the up lands at that last point 210 ms after the down.
        for (int i = 1; i <= 20; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 20, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 210, MotionEvent.ACTION_UP, x, y + dy, 0));
    }
}
