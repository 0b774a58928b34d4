/*
 * Shows a red-envelope dialog for one GiftUser: it loads the user's avatar and title, waits for a
 * tap on the open image, plays a frame animation, and two seconds later hides the opening panel
 * and shows a result panel with a tip. initData uses the views that initView binds, so it relies
 * on initView having run first.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import qsbk.app.core.utils.AppServices;
import qsbk.app.core.widget.BaseDialog;
import qsbk.app.live.R;
import qsbk.app.live.model.GiftUser;

public class RedEnvelopeDialog extends BaseDialog {

    private ImageView ivAvatar;
    private TextView tvName;
    private TextView tvTips;
    private View btnSend;
    private View ivClose;
    private View flOpen;
    private ImageView ivOpen;
    private ImageView ivOpenAnim;
    private View llContent;

    /**
     * Read in initData without a null check, so it must be non-null by then.
     */
    private GiftUser user;

    public RedEnvelopeDialog(Context context, GiftUser user) {
        super(context);
        this.user = user;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.live_red_envelopes_dialog;
    }

    @Override
    protected void initView() {
        ivAvatar = (ImageView) $(R.id.iv_avatar);
        tvName = (TextView) $(R.id.tv_name);

        ivClose = $(R.id.iv_close);
        flOpen = $(R.id.fl_open);
        ivOpen = (ImageView) $(R.id.iv_open);
        ivOpenAnim = (ImageView) $(R.id.iv_open_anim);
        llContent = $(R.id.ll_content);
        tvTips = (TextView) $(R.id.tv_tips);

        btnSend = $(R.id.btn_send);
    }

    @Override
    protected void initData() {
        getWindow().setWindowAnimations(R.style.SimpleDialog_RedEnvelopes);
        // The animation image stays hidden until the tap, so at first only the static open image
        // shows.
        ivOpenAnim.setVisibility(View.GONE);

        AppServices.getInstance().getImageProvider().loadAvatar(ivAvatar, user.av, true);
        // The title is the user's n followed by a fixed Chinese suffix meaning "'s red envelope".
        tvName.setText(user.n + "的红包");

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // Play the opening animation, then reveal the content after 2 seconds
        ivOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ivOpen.setVisibility(View.GONE);
                ivOpenAnim.setVisibility(View.VISIBLE);
                ((AnimationDrawable) ivOpenAnim.getBackground()).start();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        flOpen.setVisibility(View.GONE);
                        llContent.setVisibility(View.VISIBLE);
                        // The tip is a fixed string, the same for every user.
                        tvTips.setText("恭喜你，抢到20钻石");
                    }
                }, 2000);
            }
        });
        // The send button only dismisses, just like the close button.
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    @Override
    protected float getWidthFactor() {
        return 0;
    }

    @Override
    protected int getGravity() {
        return Gravity.CENTER;
    }

    @Override
    protected boolean cancelOutside() {
        return false;
    }
}
