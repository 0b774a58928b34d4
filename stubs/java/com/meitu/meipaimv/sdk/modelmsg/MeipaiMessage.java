// Stand-in for the Meipai SDK's message (com.meitu.meipaimv.sdk.modelmsg.MeipaiMessage), which is not
// served.
package com.meitu.meipaimv.sdk.modelmsg;

public class MeipaiMessage {
    private MeipaiVideoObject mMediaObject;

    public void setMediaObject(MeipaiVideoObject mediaObject) {
        mMediaObject = mediaObject;
    }

    public MeipaiVideoObject getMediaObject() {
        return mMediaObject;
    }
}
