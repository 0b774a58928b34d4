// Stand-in for the pay screen (qsbk.app.pay.ui.PayActivity, which UserInfoProvider.toPay starts), a
// billing service that can't be had here. It says that recharging can't be done here and always
// answers unpaid: the caller gets RESULT_CANCELED when the screen is left.
package qsbk.app.pay.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import qsbk.app.pay.R;

public class PayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(48, 48, 48, 48);
        text.setText(R.string.pay_recharge_unavailable);
        setContentView(text);
        setResult(RESULT_CANCELED);
    }
}
