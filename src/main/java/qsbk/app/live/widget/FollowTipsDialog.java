/*
 * A follow prompt for a live anchor showing avatar, name, user level and an optional family badge.
 * It first draws whatever the passed User already holds, then requests the anchor's profile by
 * source and source id and redraws with the server values. The follow button asks a live activity
 * host to follow and closes the dialog, and the avatar opens the anchor's user page.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import qsbk.app.core.model.User;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.JsonHttpCallback;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.widget.BaseDialog;
import qsbk.app.live.R;
import qsbk.app.live.ui.LiveBaseActivity;
import qsbk.app.live.ui.helper.LevelTextUtils;

public class FollowTipsDialog extends BaseDialog {

    /**
     * The caller's object is written to directly when the profile arrives, so the caller sees the
     * updated fields too.
     */
    private User mAnchor;

    private ImageView ivAvatar;
    private TextView tvName;
    private TextView tvLv;
    private TextView btnFollow;
    private ProgressBar progressBar;
    private FamilyLevelView flLevel;

    public FollowTipsDialog(Context context, User anchor) {
        super(context);
        mAnchor = anchor;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.live_follow_tips_view;
    }

    @Override
    protected void initView() {
        ivAvatar = (ImageView) $(R.id.avatar);
        tvName = (TextView) $(R.id.tv_name);
        tvLv = (TextView) $(R.id.tv_user_lv);
        btnFollow = (TextView) $(R.id.btn_follow);
        progressBar = (ProgressBar) $(R.id.progress_bar);
        flLevel = (FamilyLevelView) $(R.id.fl_level);
    }

    @Override
    protected void initData() {
        updateUserInfo();
        // Drawn from local data first so the dialog is filled immediately, then refreshed when the
        // request returns.
        requestUserInfo();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void requestUserInfo() {
        HttpClient.getInstance().get(ApiUrls.LIVE_USER_INFO, new JsonHttpCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("query_source", Long.toString(mAnchor.getOrigin()));
                params.put("query_source_id", Long.toString(mAnchor.getOriginId()));
                return params;
            }

            @Override
            public void onSuccess(JSONObject json) {
                // The anchor is looked up by origin and origin id, and the response's "uid" is
                // stored separately as the id.
                mAnchor.origin_id = mAnchor.getOriginId();
                mAnchor.id = json.optLong("uid");
                mAnchor.name = json.optString("name");
                mAnchor.headurl = json.optString("avatar");
                mAnchor.level = json.optInt("level");
                JSONObject familyInfo = json.optJSONObject("family_info");
                // Badge and family level are only replaced when family_info is present. Otherwise
                // earlier values remain and still control the family view.
                if( familyInfo != null ) {
                    mAnchor.badge = familyInfo.optString("b");
                    mAnchor.family_level = familyInfo.optInt("fl");
                }
                updateUserInfo();
            }

            @Override
            public void onFinished() {
                // The spinner is hidden in onFinished rather than onSuccess so it goes away once
                // the request ends.
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Called twice, before and after the request, so the listeners below are simply replaced on
     * the second call.
     */
    private void updateUserInfo() {
        AppServices.getInstance().getImageProvider().loadAvatar(ivAvatar, mAnchor.headurl);
        tvName.setText(mAnchor.name);
        LevelTextUtils.setLevelText(tvLv,mAnchor.level);
        // The family badge view only shows when a badge string exists. An empty badge hides it
        // whatever the family level is.
        if( !TextUtils.isEmpty(mAnchor.badge) ) {
            flLevel.setVisibility(View.VISIBLE);
            flLevel.setLevelAndName(mAnchor.family_level, mAnchor.badge);
        }else{
            flLevel.setVisibility(View.GONE);
        }

        btnFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Following needs a live activity host. With any other context the tap only closes
                // the dialog.
                if (context instanceof LiveBaseActivity) {
                    ((LiveBaseActivity) context).doFollowAnchor(false);
                }
                dismiss();
            }
        });

        ivAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (context instanceof LiveBaseActivity) {
                    AppServices.getInstance().getUserInfoProvider().toUserPage((LiveBaseActivity) context, mAnchor);
                }
            }
        });
    }
}
