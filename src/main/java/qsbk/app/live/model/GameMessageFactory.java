/*
 * Root of the room message tree, built on LiveMessageHeader. It adds sender id i and sender u,
 * plus static builders for outgoing heartbeats (15), bets (46) and doll commands (86). Each
 * builder sets p first, so the message is written with its type. The name and avatar getters all
 * go through getSender, so a subclass that keeps its sender elsewhere only overrides that one
 * method.
 */
package qsbk.app.live.model;

/**
 * Base of every room message: type p, the sender's id i and the sender u. It also builds the
 * messages the client sends: heartbeats, bets and doll commands.
 */
public class GameMessageFactory extends LiveMessageHeader {
    /**
     * Type codes written into p by the builders below. Incoming types such as 88 are compared as
     * plain numbers elsewhere.
     */
    public static final int TYPE_HEARTBEAT = 15;
    public static final int TYPE_GAME_BET = 46;
    public static final int TYPE_DOLL = 86;

    public long i;
    public GiftUser u;

    /**
     * Sets only p and the sender's origin. i stays 0, and null fields are left out when written
     * because of NON_NULL on LiveMessageHeader.
     */
    public static GameMessageFactory createHeartBeatMessage(long origin) {
        GameMessageFactory message = new GameMessageFactory();
        message.p = TYPE_HEARTBEAT;
        message.u = new GiftUser();
        message.u.or = origin;
        return message;
    }

    /**
     * Nests the role id inside a new RoleBetData. c carries the chip id, and the bet amount itself
     * is not part of the message.
     */
    public static GameBetMessage createGameBetMessage(long userId, long gameId, long roundId, long roleId, long chipId) {
        GameBetMessage message = new GameBetMessage();
        message.p = TYPE_GAME_BET;
        message.i = userId;
        message.g = gameId;
        message.r = roundId;
        message.d = new RoleBetData();
        message.d.i = roleId;
        message.c = chipId;
        return message;
    }

    /**
     * Sets only type, user and command; s and d stay 0.
     */
    public static DollGameState createDollMessage(long userId, int command) {
        DollGameState message = new DollGameState();
        message.p = TYPE_DOLL;
        message.i = userId;
        message.c = command;
        return message;
    }

    /**
     * The content the message carries, when it has one apart from its own fields.
     */
    public Object getLiveMessageContent() {
        // The base class returns null. GiftInfo and LiveTemplateMessage override it to return
        // their m.
        return null;
    }

    /**
     * GiftInfo overrides this to read the sender from m.u. The getters below then follow that
     * override.
     */
    protected GiftUser getSender() {
        return u;
    }

    /**
     * Null when there is no sender, so callers must accept a null name.
     */
    public String getUserName() {
        GiftUser sender = getSender();
        return sender != null ? sender.n : null;
    }

    public String getUserAvatar() {
        GiftUser sender = getSender();
        return sender != null ? sender.av : null;
    }

    public String getUserAvatarTemplate() {
        GiftUser sender = getSender();
        return sender != null ? sender.t : null;
    }

    /**
     * Has no effect when there is no sender.
     */
    public void setUserAvatar(String avatar) {
        GiftUser sender = getSender();
        if (sender != null) {
            sender.av = avatar;
        }
    }
}
