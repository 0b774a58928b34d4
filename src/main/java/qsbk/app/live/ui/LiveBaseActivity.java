/*
 * Runs a live room screen. initData shows the anchor that the subclass already knows, then loads
 * the room with GET_LIVE; unless the room has ended, onLiveLoaded opens a websocket, and onMessage
 * sends each message by type to the chat list, the online count, the gift layouts, the game view,
 * a dialog or a toast. mLiveStatus 0 marks the room as ended and freezes the status text. The
 * balance is kept in the shared user provider and pushed into the game view. finish returns the
 * room's state to the caller, and onDestroy disconnects and releases the views.
 */
package qsbk.app.live.ui;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import qsbk.app.core.model.User;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.JsonHttpCallback;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.provider.UserInfoProvider;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.utils.websocket.WebSocketClient;
import qsbk.app.live.R;
import qsbk.app.live.model.DollGameState;
import qsbk.app.live.model.GameDataMessage;
import qsbk.app.live.model.GameMessageFactory;
import qsbk.app.live.model.GameBetResultMessage;
import qsbk.app.live.model.GiftInfo;
import qsbk.app.live.model.GiftUser;
import qsbk.app.live.model.LiveAdmin;
import qsbk.app.live.model.LiveAlertMessage;
import qsbk.app.live.model.LiveCardMessage;
import qsbk.app.live.model.LiveCommonMessage;
import qsbk.app.live.model.LiveCouponMessage;
import qsbk.app.live.model.LiveErrorMessage;
import qsbk.app.live.model.LiveMessageContent;
import qsbk.app.live.model.LiveRedPacketMessage;
import qsbk.app.live.model.LiveRoomMessage;
import qsbk.app.live.model.LiveStatusMessage;
import qsbk.app.live.model.LiveTemplateContent;
import qsbk.app.live.model.LiveTemplateMessage;
import qsbk.app.live.model.LiveUserJoinMessage;
import qsbk.app.live.ui.helper.LiveHelper;
import qsbk.app.live.websocket.LiveWebSocketClient;
import qsbk.app.live.widget.AdminListDialog;
import qsbk.app.live.widget.CardExpDialog;
import qsbk.app.live.widget.CatAndDogGameView;
import qsbk.app.live.widget.DollHistoryDialog;
import qsbk.app.live.widget.DollResultDialog;
import qsbk.app.live.widget.FavorLayout;
import qsbk.app.live.widget.FollowTipsDialog;
import qsbk.app.live.widget.GameView;
import qsbk.app.live.widget.GiftLayout;
import qsbk.app.live.widget.HLNBGameView;
import qsbk.app.live.widget.LargeGiftLayout;
import qsbk.app.live.widget.RedEnvelopeDialog;
import qsbk.app.live.widget.RedEnvelopesDialog;
import qsbk.app.live.widget.RollTableGameView;
import qsbk.app.live.widget.YPDXGameView;

/**
 * A live room. It asks the server for the room of the anchor (GET_LIVE), connects a
 * LiveWebSocketClient to the room's websocket and hands each message to the part of the screen
 * that shows it: chat lines, viewer count, gifts, the room's game, and the dialogs for cards, red
 * packets and the doll machine. The subclass says whose room it is.
 */
public abstract class LiveBaseActivity extends BaseActivity implements WebSocketClient.OnMessageListener, View.OnClickListener {

    /**
     * True only between onResume and onPause.
     */
    public boolean isOnResume;

    protected User mLiveUser;
    protected long mRoomId;
    protected String mStreamId;
    /**
     * Starts at 1 so the connection status shows before the room loads; 0 means ended, set either
     * from GET_LIVE or from a status message.
     */
    protected int mLiveStatus = 1;
    protected long mOnlineCount;
    /**
     * Cleared and refilled in place, never replaced, because AdminListDialog and
     * onAddOrCancelAdminSuccess work on this same instance.
     */
    protected final List<LiveAdmin> mAdmins = new ArrayList<>();
    /**
     * Filled from the room's "t" object and handed to the websocket client in attach.
     */
    protected final Map<String, String> mImageTemplates = new HashMap<>();
    /**
     * Stays null until a room that is still live has been loaded, so callers check for null.
     */
    protected LiveWebSocketClient mWebSocketClient;

    private ImageView ivAvatar;
    private TextView tvName, tvOnline, tvStatus, btnFollow;
    private EditText etChat;
    private View vDim;
    private FrameLayout flGame;
    /**
     * The one game shown in flGame; it is swapped when a message for another game id arrives.
     */
    private GameView mGameView;
    private GiftLayout mGiftLayout;
    private LargeGiftLayout mLargeGiftLayout;
    private FavorLayout mFavorLayout;
    /**
     * Backing data for ChatAdapter; lines are only ever appended.
     */
    private final List<CharSequence> mChats = new ArrayList<>();
    private ChatAdapter mChatAdapter;
    private RecyclerView mChatList;

    /**
     * The query that names the room for GET_LIVE.
     */
    protected abstract Map<String, String> getLiveParams();

    /**
     * The anchor when it is known before the room is loaded.
     */
    protected abstract User getInitLiveUser();

    @Override
    protected int getLayoutId() {
        return R.layout.live_room_activity;
    }

    @Override
    protected void initView() {
        // Paired with removeLiveRoom in onDestroy.
        LiveHelper.addLiveRoom(this);
        ivAvatar = $(R.id.avatar);
        tvName = $(R.id.tv_name);
        tvOnline = $(R.id.tv_online);
        tvStatus = $(R.id.tv_status);
        btnFollow = $(R.id.btn_follow);
        etChat = $(R.id.et_chat);
        vDim = $(R.id.v_dim);
        flGame = $(R.id.fl_game);
        mGiftLayout = $(R.id.gift_anim);
        mLargeGiftLayout = $(R.id.large_gift_anim);
        mFavorLayout = $(R.id.favor);
        mChatList = $(R.id.chat_list);
        mChatList.setLayoutManager(new LinearLayoutManager(this));
        mChatAdapter = new ChatAdapter();
        mChatList.setAdapter(mChatAdapter);
        // Every one of these ids must exist in the layout, since setOnClickListener is called on
        // whatever findViewById returns.
        for (int id : new int[]{R.id.iv_close, R.id.btn_send, R.id.iv_like, R.id.btn_follow, R.id.avatar, R.id.btn_admin,
                R.id.btn_doll_history, R.id.btn_red_envelopes}) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    protected void initData() {
        // The anchor is shown before the request so the header is filled while GET_LIVE is
        // pending; showAnchor does nothing while the user is null.
        mLiveUser = getInitLiveUser();
        showAnchor();
        tvStatus.setText(R.string.live_connecting);
        tvStatus.setVisibility(View.VISIBLE);
        HttpClient.getInstance().get(ApiUrls.GET_LIVE, new JsonHttpCallback() {
            @Override
            public Map<String, String> getParams() {
                // The query comes from the subclass, so the same flow serves every way a room can
                // be named.
                return getLiveParams();
            }

            @Override
            public void onSuccess(JSONObject json) {
                onLiveLoaded(json);
            }

            @Override
            public void onFailed(int code, String message) {
                // The server's message is shown when it has one, otherwise a generic failure text.
                tvStatus.setText(TextUtils.isEmpty(message) ? getString(R.string.live_load_failed) : message);
            }
        }, "get_live", true);
        // the viewer's balance comes with the gift list
        HttpClient.getInstance().get(ApiUrls.LIVE_GIFTS, new RequestCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                // Only the balance is taken from this reply; it goes through updateBalance so that
                // the provider and any game view both get it.
                updateBalance(response.getSimpleDataLong("balance"));
            }
        }, "live_balance");
    }

    /**
     * The room from GET_LIVE: status, room_id, stream_id, visitors_count, author, admins, the
     * image templates t and the websocket address ws (the api domain's /v1/live/ws when absent).
     */
    protected void onLiveLoaded(JSONObject json) {
        // optInt gives 0 when "status" is absent, so such a reply counts as an ended room and no
        // websocket is opened.
        mLiveStatus = json.optInt("status");
        mRoomId = json.optLong("room_id");
        mStreamId = json.optString("stream_id");
        setOnlineCount(json.optLong("visitors_count"));
        JSONObject author = json.optJSONObject("author");
        if (author != null) {
            // A received author replaces the initial anchor; without one, the subclass's user
            // stays.
            mLiveUser = AppServices.fromJson(author.toString(), new TypeToken<User>() {
            });
        }
        JSONObject templates = json.optJSONObject("t");
        if (templates != null) {
            // Each template key is copied in; keys already present are overwritten, and older keys
            // are kept.
            for (Iterator<String> keys = templates.keys(); keys.hasNext(); ) {
                String key = keys.next();
                mImageTemplates.put(key, templates.optString(key));
            }
        }
        // When "admins" is absent this is null, so the clear below leaves the admin list empty.
        List<LiveAdmin> admins = json.optJSONArray("admins") != null ? AppServices.fromJson(json.optJSONArray("admins").toString(),
                new TypeToken<List<LiveAdmin>>() {
                }) : null;
        mAdmins.clear();
        if (admins != null) {
            mAdmins.addAll(admins);
        }
        showAnchor();
        // Decided after the author is known, because isAnchor compares against mLiveUser.
        findViewById(R.id.btn_admin).setVisibility(isAnchor() ? View.VISIBLE : View.GONE);
        if (mLiveStatus == 0) {
            tvStatus.setText(R.string.live_end);
            return;
        }
        String ws = json.optString("ws");
        if (TextUtils.isEmpty(ws)) {
            // Only the leading "http" is swapped, so an https domain becomes wss and an http
            // domain becomes ws.
            ws = ApiUrls.getApiDomain().replaceFirst("^http", "ws") + "/v1/live/ws";
        }
        UserInfoProvider provider = AppServices.getInstance().getUserInfoProvider();
        // The separator depends on whether ws already has a query. For example, room 42, uid 7 and
        // origin 2 append "?room_id=42&uid=7&source=2". A viewer who is not logged in sends uid 0
        // and source 0.
        String url = ws + (ws.contains("?") ? "&" : "?") + "room_id=" + mRoomId + "&uid=" + provider.getUserId()
                + "&source=" + provider.getUserOrigin();
        mWebSocketClient = LiveWebSocketClient.create();
        // Attached before connect, so the listener and the templates are in place for the first
        // message.
        mWebSocketClient.attach(this, mImageTemplates);
        mWebSocketClient.connect(url);
    }

    private void showAnchor() {
        if (mLiveUser == null) {
            return;
        }
        AppServices.getInstance().getImageProvider().loadAvatar(ivAvatar, mLiveUser.headurl);
        tvName.setText(mLiveUser.name);
        // The follow button is hidden for the anchor's own room or when the anchor is already
        // followed.
        btnFollow.setVisibility(isAnchor() || mLiveUser.is_follow ? View.GONE : View.VISIBLE);
    }

    private void setOnlineCount(long count) {
        // Kept so that finish can report the last count.
        mOnlineCount = count;
        tvOnline.setText(getString(R.string.live_online, count));
    }

    public User getLiveUser() {
        return mLiveUser;
    }

    public long getRoomId() {
        return mRoomId;
    }

    /**
     * Whether the viewer is the room's anchor.
     */
    public boolean isAnchor() {
        UserInfoProvider provider = AppServices.getInstance().getUserInfoProvider();
        // Both the origin id and the origin must match, and the viewer must be logged in; before
        // any anchor is known the answer is false.
        return mLiveUser != null && provider.isLogin() && provider.getUserId() == mLiveUser.getOriginId()
                && provider.getUserOrigin() == mLiveUser.getOrigin();
    }

    /**
     * Whether a game message reaches the anchor: the anchor gets the round's anchor result.
     */
    public boolean isAnchor(GameDataMessage message) {
        // The message is not looked at; the answer is the same as for isAnchor().
        return isAnchor();
    }

    /**
     * Whether the bet was the viewer's own.
     */
    public boolean isMe(GameBetResultMessage message) {
        UserInfoProvider provider = AppServices.getInstance().getUserInfoProvider();
        // The id must match; the origin is compared only when the message carries a user.
        return message.i == provider.getUserId() && (message.u == null || message.u.or == provider.getUserOrigin());
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        // After the room has ended, connection changes leave the "ended" text in place.
        if (mLiveStatus != 0) {
            tvStatus.setText(R.string.live_connecting);
            tvStatus.setVisibility(connected ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onMessage(Object message) {
        // Objects that are not GameMessageFactory are dropped, and so are messages arriving while
        // the screen is finishing.
        if (message instanceof GameMessageFactory && !isFinishing()) {
            onLiveMessage((GameMessageFactory) message);
        }
    }

    protected void onLiveMessage(GameMessageFactory message) {
        // The type checks run in this order and the first match wins; LiveCommonMessage comes
        // last, after the more specific kinds.
        if (message instanceof GameDataMessage) {
            onGameMessage((GameDataMessage) message);
        } else if (message instanceof GiftInfo) {
            GiftInfo gift = (GiftInfo) message;
            // Gifts that the large layout supports play there; all others go to the small gift
            // layout.
            if (mLargeGiftLayout.isSupportLargeAnim(gift)) {
                mLargeGiftLayout.addGift(gift);
            } else {
                mGiftLayout.addGift(gift);
            }
        } else if (message instanceof DollGameState) {
            DollGameState state = (DollGameState) message;
            // Only a doll state with this p code that comes from this viewer's own id opens the
            // result dialog; its d value is kept in DollGameState's static field.
            if (state.p == 88 && isFromMe(state)) {
                DollGameState.mBackDiamondNum = state.d;
                new DollResultDialog(this, state.s).show();
            }
        } else if (message instanceof LiveTemplateMessage) {
            // The cast assumes that a template message always carries LiveTemplateContent; empty
            // text adds no line.
            LiveTemplateContent content = (LiveTemplateContent) message.getLiveMessageContent();
            if (content != null && !TextUtils.isEmpty(content.m)) {
                addChat(null, content.m);
            }
        } else if (message instanceof LiveCommonMessage) {
            onCommonMessage((LiveCommonMessage) message);
        }
    }

    private boolean isFromMe(GameMessageFactory message) {
        // Only the id is compared, not the origin.
        return message.i == AppServices.getInstance().getUserInfoProvider().getUserId();
    }

    private void onCommonMessage(LiveCommonMessage message) {
        if (message instanceof LiveStatusMessage) {
            LiveStatusMessage status = (LiveStatusMessage) message;
            // The count is updated even from the message that ends the room.
            setOnlineCount(status.c);
            if (status.s == 0) {
                mLiveStatus = 0;
                tvStatus.setText(R.string.live_end);
                tvStatus.setVisibility(View.VISIBLE);
            }
        } else if (message instanceof LiveUserJoinMessage) {
            setOnlineCount(((LiveUserJoinMessage) message).c);
            addChat(null, getString(R.string.live_user_join, message.getUserName()));
        } else if (message instanceof LiveRoomMessage) {
            setOnlineCount(((LiveRoomMessage) message).c);
        } else if (message instanceof LiveCouponMessage) {
            addChat(null, getString(R.string.live_anchor_coupon, ((LiveCouponMessage) message).c));
        } else if (message instanceof LiveCardMessage) {
            new CardExpDialog(this, ((LiveCardMessage) message).e).show();
        } else if (message instanceof LiveRedPacketMessage) {
            // A red packet without a user opens nothing.
            if (message.u != null) {
                new RedEnvelopeDialog(this, message.u).show();
            }
        } else if (message instanceof LiveAlertMessage || message instanceof LiveErrorMessage) {
            if (!TextUtils.isEmpty(message.m)) {
                ToastUtils.Short(message.m);
            }
        } else if (!TextUtils.isEmpty(message.m)) {
            // Any other common message with text becomes a chat line; a sender name is shown only
            // for LiveMessageContent.
            addChat(message instanceof LiveMessageContent ? message.getUserName() : null, message.m);
        }
    }

    /**
     * The room's game: the view of the game id is made on the first message of the game.
     */
    private void onGameMessage(GameDataMessage message) {
        // A view is built only when none exists or the game id changes. An unknown id returns
        // before anything is released, so the current game stays and the message is dropped.
        if (mGameView == null || mGameView.getGameId() != message.getGameId()) {
            GameView gameView = createGameView(message.getGameId());
            if (gameView == null) {
                return;
            }
            if (mGameView != null) {
                // The old view is released before its container is emptied.
                mGameView.release();
            }
            flGame.removeAllViews();
            mGameView = gameView;
            mGameView.setGameId(message.getGameId());
            // The balance is seeded from the provider because updateBalance only reaches a view
            // that already exists.
            mGameView.setBalance(AppServices.getInstance().getUserInfoProvider().getBalance());
            flGame.addView(mGameView);
        }
        mGameView.setVisibility(View.VISIBLE);
        mGameView.loadGameData(message);
    }

    private GameView createGameView(long gameId) {
        // The id is narrowed to int; ids 1, 2, 3 and 5 have views, and any other id gives null.
        switch ((int) gameId) {
            case 1:
                return new HLNBGameView(this);
            case 2:
                return new YPDXGameView(this);
            case 3:
                return new CatAndDogGameView(this);
            case 5:
                return new RollTableGameView(this);
            default:
                return null;
        }
    }

    protected void addChat(String name, String text) {
        // A line reads "name: text"; a null or empty name leaves the text alone.
        mChats.add(TextUtils.isEmpty(name) ? text : name + ": " + text);
        mChatAdapter.notifyItemInserted(mChats.size() - 1);
        // The list scrolls to the new last line after the insert is announced.
        mChatList.scrollToPosition(mChats.size() - 1);
    }

    /**
     * Sends the message to the room and shows its effect here: a chat line shows at once; a
     * message that can't be sent tells the viewer so.
     */
    public void sendLiveMessageAndRefreshUI(GameMessageFactory message) {
        // A missing client or a failed send shows a toast and adds nothing here.
        if (mWebSocketClient == null || !mWebSocketClient.send(message)) {
            ToastUtils.Short(R.string.live_not_connected);
            return;
        }
        // Only chat content gets a local line; other kinds are just sent.
        if (message instanceof LiveMessageContent) {
            addChat(message.getUserName(), ((LiveMessageContent) message).m);
        }
    }

    public void updateBalance(long balance) {
        // Stored in the provider first, so a game view created later starts from this value.
        AppServices.getInstance().getUserInfoProvider().setBalance(balance);
        if (mGameView != null) {
            mGameView.setBalance(balance);
        }
    }

    public void dim() {
        vDim.setVisibility(View.VISIBLE);
    }

    public void light() {
        vDim.setVisibility(View.GONE);
    }

    /**
     * Follows the anchor, or with unfollow stops following.
     */
    public void doFollowAnchor(final boolean unfollow) {
        // Nothing happens until the anchor is known.
        if (mLiveUser == null) {
            return;
        }
        UserInfoProvider provider = AppServices.getInstance().getUserInfoProvider();
        if (!provider.isLogin()) {
            // A viewer who is not logged in is sent to login with request code 1001, and no
            // request is made.
            provider.toLogin(this, 1001);
            return;
        }
        HttpClient.getInstance().post(unfollow ? ApiUrls.USER_UNFOLLOW_NEW : ApiUrls.USER_FOLLOW_NEW, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The two endpoints take different key prefixes: f_ to follow, unf_ to unfollow.
                params.put(unfollow ? "unf_source" : "f_source", String.valueOf(mLiveUser.getOrigin()));
                params.put(unfollow ? "unf_uid" : "f_uid", String.valueOf(mLiveUser.getOriginId()));
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                // The flag changes only on success; showAnchor then shows or hides the follow
                // button to match.
                mLiveUser.is_follow = !unfollow;
                showAnchor();
            }

            @Override
            public void onFailed(int code, String msg) {
                ToastUtils.Short(msg);
            }
        });
    }

    /**
     * An admin was added or removed: the list of admins follows.
     */
    public void onAddOrCancelAdminSuccess(User user) {
        // Every entry with the user's origin and origin id is removed, duplicates included.
        for (Iterator<LiveAdmin> it = mAdmins.iterator(); it.hasNext(); ) {
            LiveAdmin admin = it.next();
            // The user's old entry goes either way; a new admin is listed afresh below.
            if (admin.s == user.origin && admin.s_id == user.origin_id) {
                it.remove();
            }
        }
        // A non-zero is_admin appends a fresh entry built from the user's fields at the end of the
        // list.
        if (user.is_admin != 0) {
            LiveAdmin admin = new LiveAdmin();
            admin.a = user.headurl;
            admin.n = user.name;
            admin.l = user.level;
            admin.s = (int) user.origin;
            admin.s_id = user.origin_id;
            mAdmins.add(admin);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_close) {
            finish();
        } else if (id == R.id.btn_send) {
            // The text is trimmed, and blank input sends nothing.
            String text = etChat.getText().toString().trim();
            if (!TextUtils.isEmpty(text)) {
                LiveMessageContent chat = new LiveMessageContent();
                chat.p = 1;
                UserInfoProvider provider = AppServices.getInstance().getUserInfoProvider();
                User me = provider.getUser();
                // The id and origin come from the provider, so they are 0 when nobody is logged
                // in.
                chat.i = provider.getUserId();
                chat.u = new GiftUser();
                chat.u.i = chat.i;
                chat.u.or = provider.getUserOrigin();
                // The name, avatar and level are filled only when a user object exists.
                if (me != null) {
                    chat.u.n = me.name;
                    chat.u.av = me.headurl;
                    chat.u.l = me.level;
                }
                chat.m = text;
                sendLiveMessageAndRefreshUI(chat);
                // The field is emptied after any send attempt, whatever the result.
                etChat.setText("");
            }
        } else if (id == R.id.iv_like) {
            mFavorLayout.addFavor(0);
        } else if (id == R.id.btn_follow) {
            doFollowAnchor(false);
        } else if (id == R.id.avatar) {
            if (mLiveUser != null) {
                new FollowTipsDialog(this, mLiveUser).show();
            }
        } else if (id == R.id.btn_admin) {
            // The live admin list is passed in, so the dialog and onAddOrCancelAdminSuccess share
            // it.
            new AdminListDialog(this, mAdmins, mRoomId).show();
        } else if (id == R.id.btn_doll_history) {
            new DollHistoryDialog(this).show();
        } else if (id == R.id.btn_red_envelopes) {
            new RedEnvelopesDialog(this).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isOnResume = true;
    }

    @Override
    protected void onPause() {
        isOnResume = false;
        super.onPause();
    }

    /**
     * The caller learns the stream, whether it is still live, whether the anchor is followed and
     * how many watched.
     */
    @Override
    public void finish() {
        // The result is built on every finish, the close button included, from whatever state the
        // room has reached.
        Intent data = new Intent();
        data.putExtra("liveStreamId", mStreamId);
        data.putExtra("liveStatus", mLiveStatus);
        // False when no anchor was ever known.
        data.putExtra("isFollowLiveUser", mLiveUser != null && mLiveUser.is_follow);
        data.putExtra("liveOnlineUserCount", mOnlineCount);
        setResult(RESULT_OK, data);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Undoes the addLiveRoom from initView.
        LiveHelper.removeLiveRoom(this);
        if (mWebSocketClient != null) {
            // The client is null when the room ended or never loaded.
            mWebSocketClient.disconnect();
        }
        if (mGameView != null) {
            mGameView.release();
        }
        // These three views are set in initView, so onDestroy relies on initView having run.
        mGiftLayout.releaseResource();
        mLargeGiftLayout.releaseResource();
        mFavorLayout.releaseResource();
        super.onDestroy();
    }

    /**
     * Reads mChats directly; addChat reports each insert to it.
     */
    private class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // An empty anonymous ViewHolder is enough, since each bind looks up tv_content again.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.live_chat_item, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView.findViewById(R.id.tv_content)).setText(mChats.get(position));
        }

        @Override
        public int getItemCount() {
            return mChats.size();
        }
    }
}
