/*
 * Runs the real app with AppRunner and drives a live room through LivePullActivity. The room is
 * entered from the live list or through UserInfoProvider.toLive. After the room loads, joinRoom
 * opens a second OkHttp WebSocket to the same room at StandInServer.wsUrl, and the server relays
 * frames between the two clients. Frames sent by mPeer become chat, game, result and gift events
 * in the room, and what the room sends back is read from mPeerFrames. Every wait goes through
 * AppTests.await, because the app's work finishes on other threads and the looper.
 */
package qsbk.app.live.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Predicate;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import qsbk.app.core.utils.AppServices;
import qsbk.app.live.R;
import qsbk.app.live.widget.DollHistoryDialog;
import qsbk.app.live.widget.HLNBGameView;
import qsbk.app.live.widget.LargeGiftLayout;
import qsbk.app.live.widget.RedEnvelopesDialog;
import qsbk.app.live.widget.WinResultDialog;
import qsbk.app.live.widget.YPDXGameView;
import qsbk.app.remix.AppRunner;
import qsbk.app.remix.AppTests;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.feed.FeedScreens;
import qsbk.app.remix.ui.live.LiveListFragment;
import qsbk.app.server.StandInServer;

/**
 * Watching a live room of the seed (room 501, Leo's) in the real app against the stand-in server. A second
 * client in the same room plays the other viewers and the room's game server: the stand-in relays frames between them.
 */
@RunWith(AppRunner.class)
public class LivePullActivityTest {
    /**
     * The room id every test expects the opened room to report through getRoomId.
     */
    private static final long ROOM = 501;
    /**
     * Set by joinRoom and cancelled after each test so no socket outlives it.
     */
    private WebSocket mPeer;
    /**
     * Both text and binary frames land here as strings, plus the marker "open" once the socket
     * connects.
     */
    private final BlockingQueue<String> mPeerFrames = new LinkedBlockingQueue<>();

    @After
    public void tearDown() {
        if (mPeer != null) {
            // cancel drops the connection at once instead of waiting for a close handshake.
            mPeer.cancel();
        }
    }

    @Test
    public void enteringARoomFromTheLiveListShowsWhatTheRoomSays() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tab that shows LiveListFragment.
        main.findViewById(qsbk.app.remix.R.id.tab_grid).performClick();
        // Waits until the fragment exists somewhere in the fragment tree and the room's title text
        // is on screen.
        AppTests.await(() -> find(main, LiveListFragment.class) != null && AppTests.texts(main).contains("Leo live"));
        View item = view(find(main, LiveListFragment.class).getView(), v -> v instanceof TextView && "Leo live".equals(((TextView) v).getText().toString()));
        // Climbs from the matching TextView to the list item, the view whose parent is the
        // RecyclerView, which is what takes the click.
        while (!(item.getParent() instanceof RecyclerView)) {
            item = (View) item.getParent();
        }
        item.performClick();
        // AppTests.next returns the activity the click started.
        LivePullActivity room = AppTests.next(main);
        assertEquals("Leo", ((TextView) room.findViewById(R.id.tv_name)).getText().toString());
        joinRoom(room);

        // A chat frame with "p" 1, a message "m" and a user "u". The room should render it as the
        // user's name, a colon and the message.
        mPeer.send("{\"p\":1,\"m\":\"Hello Leo\",\"u\":{\"i\":1003,\"n\":\"Nora\"}}");
        AppTests.await(() -> AppTests.texts(room).contains("Nora: Hello Leo"));

        // a tap on the chat field focuses it and opens the keyboard, and Send sends the typed line to the room
        EditText chat = room.findViewById(R.id.et_chat);
        // AppTests.touch sends a touch to the view on screen rather than calling performClick, so
        // focus and the soft keyboard react as they would to a finger.
        AppTests.touch(room, chat);
        assertTrue(chat.isFocused() && shadowOf(room.getSystemService(InputMethodManager.class)).isSoftInputVisible());
        chat.setText("Hi Leo");
        AppTests.touch(room, room.findViewById(R.id.btn_send));
        // What the room sends after Send reaches the peer as a "p" 1 frame carrying the typed text
        // in "m".
        JsonObject line = JsonParser.parseString(nextPeerFrame()).getAsJsonObject();
        assertEquals(1, line.get("p").getAsInt());
        assertEquals("Hi Leo", line.get("m").getAsString());
    }

    @Test
    public void aGameTakesABetAndShowsItsResult() throws Exception {
        LivePullActivity room = openRoom();
        // A "p" 44 frame with "g" 2, round "r" 11 and three roles in "d" makes the room put a
        // YPDXGameView into fl_game and show the betting row.
        mPeer.send("{\"p\":44,\"g\":2,\"r\":11,\"t\":20,\"d\":[{\"i\":1},{\"i\":2},{\"i\":3}]}");
        AppTests.await(() -> room.findViewById(R.id.bet_view_1) != null && room.findViewById(R.id.ll_bet).isShown());
        assertTrue(((ViewGroup) room.findViewById(R.id.fl_game)).getChildAt(0) instanceof YPDXGameView);

        // the chips and the roles are on screen: a finger picks the 100 chip and bets on the first role
        AppTests.touch(room, ((ViewGroup) room.findViewById(R.id.bet_btn)).getChildAt(1));
        AppTests.touch(room, room.findViewById(R.id.bet_view_1));
        // The bet comes back with "p" 46, the same "g" and "r", the chosen role in "d", and "c" 2
        // for the chip at index 1.
        JsonObject bet = JsonParser.parseString(nextPeerFrame()).getAsJsonObject();
        assertEquals(46, bet.get("p").getAsInt());
        assertEquals(2, bet.get("g").getAsLong());
        assertEquals(11, bet.get("r").getAsLong());
        assertEquals(1, bet.getAsJsonObject("d").get("i").getAsLong());
        assertEquals(2, bet.get("c").getAsLong());

        // A "p" 47 frame for the same round with "w" true, "n" 30 and "b" 130. The room opens a
        // WinResultDialog starting "You won 30" and shows 130 as the game balance.
        mPeer.send("{\"p\":47,\"g\":2,\"r\":11,\"w\":true,\"n\":30,\"b\":130}");
        AppTests.await(() -> ShadowDialog.getLatestDialog() instanceof WinResultDialog);
        TextView win = ShadowDialog.getLatestDialog().findViewById(R.id.tv_win);
        assertTrue(win.getText().toString(), win.getText().toString().startsWith("You won 30"));
        assertEquals("130", ((TextView) room.findViewById(R.id.tv_game_balance)).getText().toString());
    }

    @Test
    public void aGiftPlaysItsAnimationOverTheRoom() {
        LivePullActivity room = openRoom();
        LargeGiftLayout gifts = room.findViewById(R.id.large_gift_anim);
        List<View> added = new ArrayList<>(), removed = new ArrayList<>();
        // Recording added and removed children shows each animation's views coming and going
        // without depending on animation timing.
        gifts.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                added.add(child);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                removed.add(child);
            }
        });
        // A "p" 6 gift frame. The "$" in the message text is replaced with the gift's name "n", so
        // this one reads "sent a balloon" under the sender's name.
        mPeer.send("{\"p\":6,\"i\":1003,\"m\":{\"m\":\"sent a $\",\"c\":1,\"g\":{\"i\":14,\"n\":\"balloon\",\"t\":\"0\",\"m\":\"g14\"},"
                + "\"u\":{\"av\":\"a.jpg\",\"t\":\"0\",\"i\":1003,\"n\":\"Nora\"}}}");
        // The wait ends when the animation has removed its view, so the lists then describe the
        // whole run.
        AppTests.await(() -> !removed.isEmpty());
        // One ImageView with a loaded drawable is added for this gift, and the same view is
        // removed afterwards.
        assertTrue(added.size() == 1 && added.get(0) instanceof ImageView && ((ImageView) added.get(0)).getDrawable() != null);
        assertEquals(added, removed);
        assertEquals("Nora", ((TextView) gifts.mUserInfoLayout.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("sent a balloon", ((TextView) gifts.mUserInfoLayout.findViewById(R.id.tv_gift_text)).getText().toString());

        // the Christmas gift: a box bursts, a cartoon flies off under snow, and the layer clears
        added.clear();
        // Both lists are cleared so the counts below cover only the second gift.
        removed.clear();
        mPeer.send("{\"p\":6,\"i\":1003,\"m\":{\"m\":\"sent a $\",\"c\":1,\"g\":{\"i\":43,\"n\":\"Christmas\",\"t\":\"0\",\"m\":\"g43\"},"
                + "\"u\":{\"av\":\"a.jpg\",\"t\":\"0\",\"i\":1003,\"n\":\"Nora\"}}}");
        AppTests.await(() -> removed.size() == 2);
        assertEquals(3, added.size()); // with the snow's emitter strip, which stays for the next one
        // The two views removed are the two added after the first one, which stays on the layer.
        assertTrue(removed.containsAll(added.subList(1, 3)));
        // When the animation ends, the sender's info is hidden but stays in the layout.
        assertEquals(View.INVISIBLE, gifts.mUserInfoLayout.getVisibility());
    }

    @Test
    public void theBalanceShowsOnEnteringAndTheHlnbGameHasNoMvp() {
        // Mia (seed) holds 500 coins; the room learns it as it opens, not from the first bet
        FeedScreens.logIn("13800000001");
        // The room opens after logging in, so the balance shown next comes from entering the room.
        LivePullActivity room = openRoom();
        // "g" 1 makes the room place an HLNBGameView in fl_game, where "g" 2 gave a YPDXGameView.
        mPeer.send("{\"p\":44,\"g\":1,\"r\":11,\"t\":20,\"d\":[{\"i\":1},{\"i\":2},{\"i\":3}]}");
        AppTests.await(() -> room.findViewById(R.id.btn_more) != null && room.findViewById(R.id.btn_more).isShown());
        assertTrue(((ViewGroup) room.findViewById(R.id.fl_game)).getChildAt(0) instanceof HLNBGameView);
        // The balance is checked before any bet or result frame has been sent.
        assertEquals("500", ((TextView) room.findViewById(R.id.tv_game_balance)).getText().toString());
        // the MVP dialog has no list for this game: its button stays hidden while the others open
        room.findViewById(R.id.btn_more).performClick();
        // The menu behind btn_more shows history but not the MVP button for this game.
        assertTrue(room.findViewById(R.id.btn_history).isShown());
        assertFalse(room.findViewById(R.id.btn_mvp).isShown());
    }

    @Test
    public void theRoomsControlsOpenDollHistoryAndRedEnvelopes() {
        LivePullActivity room = openRoom();
        room.findViewById(R.id.btn_doll_history).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DollHistoryDialog);
        RecyclerView dolls = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerview);
        // The history list fills asynchronously and is expected to hold exactly one entry.
        AppTests.await(() -> dolls.getChildCount() == 1);
        assertEquals("Mia", ((TextView) dolls.getChildAt(0).findViewById(R.id.name)).getText().toString());
        // Dismissed so that getLatestDialog next returns the dialog opened by the following click.
        ShadowDialog.getLatestDialog().dismiss();
        room.findViewById(R.id.btn_red_envelopes).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof RedEnvelopesDialog);
    }

    /** Opens Leo's room as the app does (UserInfoProvider.toLive) and joins it with the second client. */
    private LivePullActivity openRoom() {
        // A plain activity to launch from, so the room starts the way any screen would start it.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        AppServices.getInstance().getUserInfoProvider().toLive(from, "1002", 2);
        // The room is the activity toLive started from the plain activity.
        LivePullActivity room = AppTests.next(from);
        joinRoom(room);
        return room;
    }

    private void joinRoom(LivePullActivity room) {
        // tv_status is hidden once the room has finished loading, and only then is the peer
        // connected.
        AppTests.await(() -> !room.findViewById(R.id.tv_status).isShown());
        assertEquals(ROOM, room.getRoomId());
        // The peer joins the same room's socket so the server relays frames between it and the
        // app.
        mPeer = new OkHttpClient().newWebSocket(new Request.Builder().url(StandInServer.wsUrl(ROOM)).build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // Lets joinRoom block until the peer is connected, so no frame is sent before
                // then.
                mPeerFrames.add("open");
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                // Binary frames are decoded as UTF-8 so tests parse every frame the same way.
                mPeerFrames.add(bytes.utf8());
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                mPeerFrames.add(text);
            }
        });
        // The first item must be the open marker; any other frame at this point means the order
        // went wrong.
        assertEquals("open", nextPeerFrame());
    }

    private String nextPeerFrame() {
        String[] frame = new String[1];
        // The lambda cannot assign a local, so the polled frame is kept in a one-element array.
        // The wait ends on the first non-null poll, which removes that frame from the queue.
        AppTests.await(() -> (frame[0] = mPeerFrames.poll()) != null);
        return frame[0];
    }

    private static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        return find(activity.getSupportFragmentManager(), type);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        // Depth-first search through the fragment tree, returning the first instance of the type.
        // A null entry fails isInstance and is skipped, and child managers are searched only for
        // added fragments.
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f)) {
                return (T) f;
            }
            T child = f != null && f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /**
     * Depth-first, parent before children, returning the first view that passes the test, or null
     * when none does.
     */
    private static View view(View root, Predicate<View> test) {
        if (test.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = view(((ViewGroup) root).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
