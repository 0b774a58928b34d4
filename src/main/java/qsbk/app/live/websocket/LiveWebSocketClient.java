/*
 * Turns raw frames from a live-room websocket into typed message objects and supplies the room's
 * heartbeat and ignore rules to the base client. parseMessage reads the type code p from a header,
 * deserializes the same bytes again into the class chosen for that code, then rewrites image
 * fields by looking up each field's template key in the map handed to attach and putting the raw
 * value where the template has "$". The template map is shared state read during parsing, so
 * attach must run before any message whose handling looks up a template arrives.
 */
package qsbk.app.live.websocket;

import android.text.TextUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.AppUtils;
import qsbk.app.core.utils.websocket.WebSocketClient;
import qsbk.app.live.model.BestBetItem;
import qsbk.app.live.model.BestBetMessage;
import qsbk.app.live.model.DollGameState;
import qsbk.app.live.model.GameBetResultMessage;
import qsbk.app.live.model.GameMessageFactory;
import qsbk.app.live.model.GiftInfo;
import qsbk.app.live.model.GiftMessage;
import qsbk.app.live.model.LiveAlertMessage;
import qsbk.app.live.model.LiveAnchorMessage;
import qsbk.app.live.model.LiveBarrageMessage;
import qsbk.app.live.model.LiveBetMessage;
import qsbk.app.live.model.LiveCardMessage;
import qsbk.app.live.model.LiveCommonMessage;
import qsbk.app.live.model.LiveCouponMessage;
import qsbk.app.live.model.LiveErrorMessage;
import qsbk.app.live.model.LiveGiftMessage;
import qsbk.app.live.model.LiveLotteryMessage;
import qsbk.app.live.model.LiveMessageContent;
import qsbk.app.live.model.LiveMessageHeader;
import qsbk.app.live.model.LiveNoticeMessage;
import qsbk.app.live.model.LiveProductMessage;
import qsbk.app.live.model.LiveRankMessage;
import qsbk.app.live.model.LiveRedPacketMessage;
import qsbk.app.live.model.LiveRoomMessage;
import qsbk.app.live.model.LiveSettlementMessage;
import qsbk.app.live.model.LiveStatusMessage;
import qsbk.app.live.model.LiveTaskMessage;
import qsbk.app.live.model.LiveTemplateContent;
import qsbk.app.live.model.LiveTemplateMessage;
import qsbk.app.live.model.LiveUserJoinMessage;
import qsbk.app.live.model.LiveVoteMessage;

/**
 * 直播websocket客户端
 */

public class LiveWebSocketClient extends WebSocketClient {
    /**
     * Maps a template key to a URL pattern containing "$"; set only by attach and read while
     * parsing avatars, gift images and template content.
     */
    protected Map<String, String> mImageTemplateMap;

    public static LiveWebSocketClient create() {
        return new LiveWebSocketClient();
    }

    /**
     * Stores the template map alongside the base attach; the map is not copied here, so later
     * changes by the caller are seen during parsing.
     */
    public void attach(BaseActivity activity, Map<String, String> map) {
        super.attach(activity);
        mImageTemplateMap = map;
    }

    @Override
    public void connect(String url) {
        super.connect(url);
    }

    @Override
    protected String getTag() {
        return "live";
    }

    /**
     * Returns null when the header cannot be read as non-null; otherwise always returns an object,
     * since codes without their own case fall to the default branch.
     */
    @Override
    protected Object parseMessage(byte[] msg) throws IOException {
        GameMessageFactory message = null;
        // The header is read only to get p; the full bytes are then parsed a second time into the
        // specific class below.
        final LiveMessageHeader header = mObjectMapper.readValue(msg, LiveMessageHeader.class);
        if (header != null) {
            switch (header.p) {
                case 1:
                    message = mObjectMapper.readValue(msg, LiveMessageContent.class);
                    break;
                case 2:
                    message = mObjectMapper.readValue(msg, LiveErrorMessage.class);
                    break;
                case 3:
                    message = mObjectMapper.readValue(msg, LiveStatusMessage.class);
                    break;
                case 4:
                    message = mObjectMapper.readValue(msg, LiveAnchorMessage.class);
                    break;
                case 5:
                case 7:
                case 8:
                case 12:
                case 17:
                case 18:
                case 23:
                case 25:
                case 27:
                // These codes share one generic class; the default branch also parses as
                // LiveCommonMessage, so an unknown code is still handled rather than dropped.
                case 28: {
                    message = mObjectMapper.readValue(msg, LiveCommonMessage.class);
                    break;
                }
                case 9:
                    message = mObjectMapper.readValue(msg, LiveGiftMessage.class);
                    break;
                case 10:
                    message = mObjectMapper.readValue(msg, LiveCardMessage.class);
                    break;
                case 11:
                    message = mObjectMapper.readValue(msg, LiveLotteryMessage.class);
                    break;
                case 13:
                    message = mObjectMapper.readValue(msg, LiveVoteMessage.class);
                    break;
                case 14:
                    message = mObjectMapper.readValue(msg, LiveBarrageMessage.class);
                    break;
                case 16:
                    message = mObjectMapper.readValue(msg, LiveUserJoinMessage.class);
                    break;
                case 19:
                    message = mObjectMapper.readValue(msg, LiveNoticeMessage.class);
                    break;
                case 21:
                case 51:
                    message = mObjectMapper.readValue(msg, LiveRedPacketMessage.class);
                    break;
                case 22:
                    message = mObjectMapper.readValue(msg, LiveRoomMessage.class);
                    break;
                case 24:
                    message = mObjectMapper.readValue(msg, LiveProductMessage.class);
                    break;
                case 42:
                case 43:
                case 44:
                case 45:
                case 49:
                    message = mObjectMapper.readValue(msg, BestBetMessage.class);
                    // Each bet item carries its own avatar template key, so every item is
                    // rewritten separately; a null or empty list skips the loop.
                    List<BestBetItem> betItems = ((BestBetMessage) message).getBestBetResult();
                    if (betItems != null && betItems.size() > 0) {
                        for (int i = 0; i < betItems.size(); i++) {
                            BestBetItem item = betItems.get(i);
                            String tpl = mImageTemplateMap.get(item.getAvatarTemplate());
                            if (!TextUtils.isEmpty(tpl) && !TextUtils.isEmpty(item.getAvatar())) {
                                // Every "$" in the pattern is replaced, e.g. pattern "img/$/s"
                                // with avatar "abc" gives "img/abc/s"; an item whose key has no
                                // non-empty pattern keeps its raw avatar.
                                item.setAvatar(tpl.replace("$", item.getAvatar()));
                            }
                        }
                    }
                    break;
                case 29:
                    message = mObjectMapper.readValue(msg, LiveTemplateMessage.class);
                    // The content is cast to LiveTemplateContent, where t is the template key and
                    // p the value put into it; p is overwritten with the full URL.
                    LiveTemplateContent content = ((LiveTemplateContent) message.getLiveMessageContent());
                    if (content != null) {
                        if (!TextUtils.isEmpty(content.t) && !TextUtils.isEmpty(content.p)) {
                            String tpl = mImageTemplateMap.get(content.t);
                            if (!TextUtils.isEmpty(tpl) && !TextUtils.isEmpty(content.p)) {
                                content.p = tpl.replace("$", content.p);
                            }
                        }
                    }
                    break;
                case 41:
                    message = mObjectMapper.readValue(msg, LiveAlertMessage.class);
                    break;
                // Codes 6 and 56 parse as GiftInfo, whose content is a GiftMessage; its gift g
                // holds the key t and two image values, m and a.
                case 6:
                case 56:
                    message = mObjectMapper.readValue(msg, GiftInfo.class);
                    GiftMessage giftMessage = ((GiftMessage) message.getLiveMessageContent());
                    if (giftMessage != null && giftMessage.g != null && !TextUtils.isEmpty(giftMessage.g.t)) {
                        String tpl = mImageTemplateMap.get(giftMessage.g.t);
                        // One pattern is used for both m and a, and each is rewritten only if
                        // non-empty, so an empty field stays empty rather than becoming the bare
                        // pattern.
                        if (!TextUtils.isEmpty(tpl)) {
                            if (!TextUtils.isEmpty(giftMessage.g.m)) {
                                giftMessage.g.m = tpl.replace("$", giftMessage.g.m);
                            }
                            if (!TextUtils.isEmpty(giftMessage.g.a)) {
                                giftMessage.g.a = tpl.replace("$", giftMessage.g.a);
                            }
                        }
                    }
                    break;
                case 46:
                case 47:
                case 48:
                    message = mObjectMapper.readValue(msg, GameBetResultMessage.class);
                    break;
                case 52:
                case 53:
                    message = mObjectMapper.readValue(msg, LiveBetMessage.class);
                    break;
                case 57:
                    message = mObjectMapper.readValue(msg, LiveSettlementMessage.class);
                    break;
                case 86:
                case 87:
                case 88:
                    message = mObjectMapper.readValue(msg, DollGameState.class);
                    break;
                case 58:
                    message = mObjectMapper.readValue(msg, LiveRankMessage.class);
                    break;
                case 59:
                    message = mObjectMapper.readValue(msg, LiveCouponMessage.class);
                    break;
                case 89:
                    message = mObjectMapper.readValue(msg, LiveTaskMessage.class);
                    break;
                default:
                    message = mObjectMapper.readValue(msg, LiveCommonMessage.class);
                    break;
            }
            // After the per-type step, the sender avatar of every message type is rewritten with
            // its own template key; if no non-empty pattern is found the raw value stays.
            if (message != null && !TextUtils.isEmpty(message.getUserAvatar())) {
                String tpl = mImageTemplateMap.get(message.getUserAvatarTemplate());
                if (!TextUtils.isEmpty(tpl)) {
                    message.setUserAvatar(tpl.replace("$", message.getUserAvatar()));
                }
            }
        }
        return message;
    }

    @Override
    protected boolean isIgnorableMessage(Object msg) {
        // Objects that are not headers fall back to the base rule.
        if (!(msg instanceof LiveMessageHeader)) return super.isIgnorableMessage(msg);
        final LiveMessageHeader header = (LiveMessageHeader) msg;
        // Only codes 1, 12 and 18 count as not ignorable; e.g. p = 12 gives false and p = 5 gives
        // true.
        return header.p != 18 && header.p != 1 && header.p != 12;
    }

    @Override
    protected Object createHeartBeatMessage() {
        // The heartbeat is built fresh on each call from the current user's origin, read from the
        // app-wide user info provider.
        return GameMessageFactory.createHeartBeatMessage(AppUtils.getInstance().getUserInfoProvider().getUserOrigin());
    }
}
