/*
 * Receives the sign-in's single outcome: the client's answer, a cancel, or a QiubaiException.
 */
package lib.open.qiushibaike.com;

import org.json.JSONObject;

/**
 * 授权结果的监听器。
 */
public interface SsoAuthListener {

    /**
     * The client's answer, with access_token, open_id and expire_in.
     */
    void onComplete(JSONObject values);

    void onCancel();

    void onAuthException(QiubaiException e);
}
