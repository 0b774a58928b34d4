/*
 * Checks how LiveWebSocketClient turns raw message bytes into message objects and how
 * LivePullActivity reacts to them, with no app server involved. setUp supplies Fresco and
 * AppServices by hand, opens a live room and attaches a new client to it with a template map. Each
 * test parses JSON through that client and either hands the result to the room's onMessage and
 * reads the screen or dialog it leaves, or inspects the parsed object itself.
 */
package qsbk.app.live.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import qsbk.app.core.model.CommonVideo;
import qsbk.app.core.model.User;
import qsbk.app.core.provider.ImageProvider;
import qsbk.app.core.provider.UserInfoProvider;
import qsbk.app.core.utils.AppServices;
import qsbk.app.live.R;
import qsbk.app.live.model.BestBetItem;
import qsbk.app.live.model.BestBetMessage;
import qsbk.app.live.model.GameMessageFactory;
import qsbk.app.live.ui.LivePullActivity;
import qsbk.app.live.model.DollGameState;
import qsbk.app.live.widget.CardExpDialog;
import qsbk.app.live.widget.DollResultDialog;
import qsbk.app.live.widget.RedEnvelopeDialog;

/**
 * Runs under the plain RobolectricTestRunner with a bare Application, so AppRunner's server,
 * static-field reset and Phone setup do not apply here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LiveWebSocketClientTest {
    private LivePullActivity mRoom;
    private LiveWebSocketClient mClient;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Fresco.initialize reads the native library directory from the application info, so it is
        // first pointed at the cache folder, which exists on the host.
        app.getApplicationInfo().nativeLibraryDir = app.getCacheDir().getPath();
        Fresco.initialize(app);
        // AppServices is initialised before getInstance is given its providers below.
        AppServices.init(app, 1, "key", "test");
        final User me = new User();
        me.origin = 1;
        me.origin_id = 7;
        me.name = "me";
        // Always logged in, with a fixed token; the balance starts at 100 and lives in this
        // provider, so a setBalance made in a test is seen by later getBalance calls.
        AppServices.getInstance().setUserInfoProvider(new UserInfoProvider() {
            long balance = 100;
            public void toLogin(Activity activity, int requestCode) { }
            public void onLogout(String message) { }
            public User getUser() { return me; }
            public void setUser(User user) { }
            public void setToken(String token) { }
            public String getToken() { return "t"; }
            public void setUserSig(String userSig) { }
            public String getUserSig() { return null; }
            public boolean isLogin() { return true; }
            public void setCertificate(long certificate) { }
            public long getCertificate() { return 0; }
            public long getBalance() { return balance; }
            public void setBalance(long b) { balance = b; }
            public void toUserPage(Activity activity, User user) { }
            public void toShare(Activity activity, CommonVideo video, String pageId, int shareType) { }
            public void toMain(Activity activity) { }
            public void toMobileBind(Activity activity) { }
        });
        // Every image call does nothing, so no image is loaded while the room runs.
        AppServices.getInstance().setImageProvider(new ImageProvider() {
            public void loadAvatar(ImageView imageView, String avatar, boolean vip) { }
            public void loadAvatar(ImageView imageView, String avatar, int size) { }
            public void loadGift(ImageView imageView, String giftImage, boolean showAnim) { }
            public void loadImage(ImageView imageView, String url) { }
            public void loadWebpImage(ImageView imageView, String url) { }
            public void getCacheBitmap(Activity activity, String url, Callback callback) { }
            public void clearMemoryCaches() { }
        });
        // liveUserId goes in as a String and liveUserSource as an int; setup() brings the room to
        // resumed before the client is attached.
        Intent intent = new Intent(app, LivePullActivity.class).putExtra("liveUserId", "9").putExtra("liveUserSource", 1);
        mRoom = Robolectric.buildActivity(LivePullActivity.class, intent).setup().get();
        Map<String, String> templates = new HashMap<>();
        templates.put("av", "http://img.example/$.jpg");
        mClient = LiveWebSocketClient.create();
        // The client is attached to the room, with the template map, before any test calls
        // parseMessage.
        mClient.attach(mRoom, templates);
    }

    private GameMessageFactory parse(String json) throws Exception {
        // The cast makes a message that parses to another type fail the test here with a
        // ClassCastException.
        return (GameMessageFactory) mClient.parseMessage(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void endedLiveIsShown() throws Exception {
        mRoom.onMessage(parse("{\"p\":3,\"s\":0,\"c\":12}"));
        assertEquals(mRoom.getString(R.string.live_end), ((TextView) mRoom.findViewById(R.id.tv_status)).getText().toString());
        // The count 12 in the message is what the online line must show.
        assertEquals(mRoom.getString(R.string.live_online, 12L), ((TextView) mRoom.findViewById(R.id.tv_online)).getText().toString());
    }

    @Test
    public void roomMessagesOpenTheirDialogs() throws Exception {
        // Only the latest dialog is checked, so each message's assertion comes before the next
        // message is sent.
        mRoom.onMessage(parse("{\"p\":10,\"e\":5}"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof CardExpDialog);
        mRoom.onMessage(parse("{\"p\":21,\"u\":{\"i\":8,\"n\":\"Bob\"}}"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof RedEnvelopeDialog);
        mRoom.onMessage(parse("{\"p\":88,\"i\":7,\"s\":1,\"d\":3}"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof DollResultDialog);
        // The doll message's d value of 3 ends up in DollGameState's static field, which is read
        // after the dialog check.
        assertEquals(3, DollGameState.mBackDiamondNum);
    }

    @Test
    public void bestBetWinnerWithoutAvatarIsParsed() throws Exception {
        // Without the mend a best-bet winner with no avatar makes the whole message fail to parse (NullPointerException).
        BestBetMessage message = (BestBetMessage) parse("{\"p\":43,\"l\":[{\"t\":\"av\",\"n\":\"Ann\",\"w\":50}]}");
        // The only entry names the av template key put in the map in setUp, and getAvatar must
        // still return null.
        BestBetItem item = message.getBestBetResult().get(0);
        assertEquals("Ann", item.n);
        assertNull(item.getAvatar());
    }
}
