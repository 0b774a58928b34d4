/*
 * Shows a mobile-data warning toast when the active connection type changes to an available
 * non-WiFi network. The toast appears only while the app is in the foreground and a video is
 * playing or a live session is running.
 */
package qsbk.app.remix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import qsbk.app.core.utils.NetworkUtils;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AppHelper;

public class NetworkStateReceiver extends BroadcastReceiver {
    private static final int NO_CONNECTION_TYPE = -1;
    /**
     * The field is static, so the last seen type survives across receiver instances in the same
     * process. Because it starts at -1, a first broadcast with no network does not count as a
     * change.
     */
    private static int sLastType = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        int currentType = activeNetwork != null ? activeNetwork.getType() : NO_CONNECTION_TYPE;
        if (sLastType != currentType) {
            sLastType = currentType;
            String type = NetworkUtils.getInstance().getNetworkDetailType();
            // The type string is compared with the exact literal "WiFi". Any other available type,
            // such as a mobile network, triggers the warning check.
            if (type != null && !type.equals("WiFi") && NetworkUtils.getInstance().isNetworkAvailable()) {
                if (!AppHelper.isBackground(context) && AppHelper.isVideoPlayingOrLiving(context)) {
                    ToastUtils.Short(R.string.netstate_mobile);
                }
            }
        }
    }
}
