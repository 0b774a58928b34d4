/*
 * Keeps the channel string handed to init in a static field.
 */
package qsbk.app.core.utils.channel;

/**
 * The distribution channel this build was installed from.
 */
public class ChannelManager {
    private static String sChannel;

    public static void init(String channel) {
        sChannel = channel;
    }
}
