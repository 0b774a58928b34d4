/*
 * Message list response holder; the one-argument constructor sets data and leaves anchor at 0.
 */
package qsbk.app.remix.net.message;

import java.util.List;

import qsbk.app.remix.model.Message;

public class MessageResponse {
    public long anchor;
    public List<Message> data;

    public MessageResponse() {
    }

    public MessageResponse(List<Message> data) {
        this.data = data;
    }
}
