// Stand-in for the Meipai SDK's entry (com.meitu.meipaimv.sdk.openapi.MeipaiAPIFactory), which is not
// served.
package com.meitu.meipaimv.sdk.openapi;

import android.content.Context;

public class MeipaiAPIFactory {

    public static MeipaiApiImpl createMeipaiApi(Context context, String appKey, boolean checkSignature) {
        return new MeipaiApiImpl(context, appKey);
    }
}
