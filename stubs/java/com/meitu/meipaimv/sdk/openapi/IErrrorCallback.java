// Stand-in for the Meipai SDK's error callback (com.meitu.meipaimv.sdk.openapi.IErrrorCallback, named
// so by the SDK), which is not served.
package com.meitu.meipaimv.sdk.openapi;

public interface IErrrorCallback {
    void errorCall(String msg);
}
