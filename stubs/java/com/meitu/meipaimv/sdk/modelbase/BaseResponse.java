// Stand-in for the Meipai SDK's answer (com.meitu.meipaimv.sdk.modelbase.BaseResponse), which is not
// served. errCode: 0 shared, -2 cancelled, -3 to -5 failed (errStr says why).
package com.meitu.meipaimv.sdk.modelbase;

public class BaseResponse {
    public int errCode;
    public String errStr;
}
