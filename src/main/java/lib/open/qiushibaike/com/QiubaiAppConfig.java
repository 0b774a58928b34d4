/*
 * Bundles an app's sign-in settings with the authorizer that uses them and forwards the activity's
 * calls to it: check support, start the sign-in, then hand back the activity result. The activity
 * given here must pass its onActivityResult to this object, or the listener never hears back.
 */
package lib.open.qiushibaike.com;

import android.app.Activity;
import android.content.Intent;

/**
 * An app's sign-in through the installed client: its client id and redirect uri, and the
 * authorizer that starts the client's sign-in page and reads its answer.
 */
public class QiubaiAppConfig {

    private final String mClientId;
    private final String mRedirectURI;
    private final QiubaiSsoAuthorizer mAuthorizer;

    public QiubaiAppConfig(String clientId, String redirectURI, Activity activity) {
        mClientId = clientId;
        mRedirectURI = redirectURI;
        // The authorizer is built last, after both fields are set, because it gets this object and
        // may read the client id and redirect uri from it.
        mAuthorizer = new QiubaiSsoAuthorizer(this, activity);
    }

    public String getClientId() {
        return mClientId;
    }

    public String getRedirectURI() {
        return mRedirectURI;
    }

    /**
     * Whether a client that can sign in is installed.
     */
    public boolean isSupportSSO() {
        return mAuthorizer.isSupportSSO();
    }

    /**
     * Starts the sign-in with the client's default permissions; the answer comes to the listener
     * once the activity passes its result to {@link #onActivityResult(int, int, Intent)}.
     */
    public void authorize(SsoAuthListener listener) {
        // Null permissions select the client's defaults.
        mAuthorizer.authorize(null, listener);
    }

    /**
     * @return whether the result was the sign-in's
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return mAuthorizer.onActivityResult(requestCode, resultCode, data);
    }
}
