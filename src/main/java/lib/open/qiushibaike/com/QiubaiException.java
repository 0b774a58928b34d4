/*
 * Carries the error code beside the message; getMsg and getMessage return the same text because
 * the constructor also passes it to super.
 */
package lib.open.qiushibaike.com;

/**
 * An error of the sign-in: one of the QiubaiSsoAuthorizer error codes and its message.
 */
public class QiubaiException extends Exception {

    private final int mCode;
    private final String mMsg;

    public QiubaiException(int code, String msg) {
        super(msg);
        mCode = code;
        mMsg = msg;
    }

    public String getMsg() {
        return mMsg;
    }
}
