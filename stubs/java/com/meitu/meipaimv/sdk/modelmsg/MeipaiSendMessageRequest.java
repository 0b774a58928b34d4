// Stand-in for the Meipai SDK's share request (com.meitu.meipaimv.sdk.modelmsg.MeipaiSendMessageRequest),
// which is not served.
package com.meitu.meipaimv.sdk.modelmsg;

public class MeipaiSendMessageRequest {
    private MeipaiMessage mMessage;
    private String mTransaction;
    private int mScene;

    public void setMessage(MeipaiMessage message) {
        mMessage = message;
    }

    public MeipaiMessage getMessage() {
        return mMessage;
    }

    public void setTransaction(String transaction) {
        mTransaction = transaction;
    }

    public void setScene(int scene) {
        mScene = scene;
    }
}
