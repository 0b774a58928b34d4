// Stand-in for the Meipai SDK's answer handler (com.meitu.meipaimv.sdk.openapi.IMeipaiAPIEventHandler),
// which is not served.
package com.meitu.meipaimv.sdk.openapi;

import com.meitu.meipaimv.sdk.modelbase.BaseResponse;

public interface IMeipaiAPIEventHandler {
    void onResponse(BaseResponse response);
}
