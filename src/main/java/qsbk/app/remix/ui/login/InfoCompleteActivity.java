/*
 * Collects a nickname, and optionally an avatar, for an account whose profile still needs filling
 * in, reusing the signup screen it extends. initData seeds the fallback avatar and gender from the
 * inherited user. submitSignup checks the nickname, then posts the login token, the name and, when
 * a local picture was chosen, a Base64 JPEG of it. A successful reply replaces the stored user,
 * token and signature, and closes with RESULT_OK while opening the recommended-follow screen. The
 * back button only shows a reminder dialog.
 */
package qsbk.app.remix.ui.login;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;

import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import qsbk.app.core.model.User;
import qsbk.app.core.model.LoginData;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.core.utils.MaxLengthFilter;
import qsbk.app.core.widget.DialogFragment;
import qsbk.app.core.widget.DialogBuilder;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AccountManager;

/**
 * 补充资料页
 */

public class InfoCompleteActivity extends SnsSignupActivity {

    @Override
    protected void initData() {
        // Copying the user's head URL into avatar gives onSuccess a fallback picture when the
        // server returns none; with no user the inherited values stay as they are.
        super.initData();
        if (mUser!=null){
            avatar = mUser.headurl;
            gender = mUser.gender;
        }
    }

    @Override
    protected void submitSignup() {
        final String name = getNickName();
        if (TextUtils.isEmpty(name)) {
            mNickNameTipsTV.setText(R.string.user_edit_nick_is_not_allow_empty);
            return;
        }
        // The score is the character count plus whatever getChineseCount returns. For example,
        // three characters for which it returns 0 score 3 and are rejected as too short.
        if (name.length() + MaxLengthFilter.getChineseCount(name) < 4) {
            mNickNameTipsTV.setText(R.string.user_edit_nick_is_too_short);
            return;
        }
        if (isEmoji(name)) {
            mNickNameTipsTV.setText(R.string.user_edit_nick_is_emoji);
            return;
        }

        // With no user nothing is posted and no dialog appears, so the tap has no visible effect.
        if (mUser!=null){
            HttpClient.getInstance().post(ApiUrls.MOBILE_INFO_COMPLETE, new RequestCallback() {
                @Override
                public Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", AccountManager.getInstance().getToken());
                    params.put("login", name);
                    String file = null;
                    // Only a locally chosen picture is uploaded; the avatar URL copied in initData
                    // is never sent, only used as a display fallback.
                    if (!TextUtils.isEmpty(mSettedAvatarLocalPath)) {
                        file = mSettedAvatarLocalPath;
                    }
                    if (!TextUtils.isEmpty(file)) {
                        Bitmap bitmap = BitmapFactory.decodeFile(file);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        try {
                            // The image is re-encoded as JPEG at quality 95 and then as Base64
                            // with NO_WRAP, which keeps the value on one line. After this, file
                            // holds the encoded text instead of the path.
                            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 95, baos)) {
                                byte[] bitmapBytes = baos.toByteArray();
                                byte[] photoData = Base64.encode(bitmapBytes, Base64.NO_WRAP);
                                file = new String(photoData);
                                baos.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (!TextUtils.isEmpty(file)) {
                        params.put("avatar", file);
                    }
                    return params;
                }

                @Override
                public void onSuccess(ApiResponse response) {
                    ToastUtils.Short(R.string.register_success);

                    User user = response.getResponse("user", new TypeToken<User>() {
                    });

                    if (TextUtils.isEmpty(user.headurl)) {
                        if (!TextUtils.isEmpty(mSettedAvatarLocalPath)) {
                            user.headurl = "file://" + mSettedAvatarLocalPath;
                        } else if (!TextUtils.isEmpty(avatar)) {
                            user.headurl = avatar;
                        }
                    }
                    AccountManager.getInstance().setUser(user);
                    AccountManager.getInstance().setToken(response.getSimpleDataStr("token"));
                    AccountManager.getInstance().setUserSig(response.getSimpleDataStr("usersig"));
                    LoginData.updateLoginData(user);
                    toPushUserBind();
                    setResult(RESULT_OK);
                    finish();
                    // A per-user flag, keyed by the user id followed by "recommend_follow", is
                    // stored before the recommended-follow screen is launched.
                    PreferenceUtils.instance().putBoolean(AccountManager.getInstance().getUserId() + "recommend_follow", true);
                    Intent intent = new Intent(InfoCompleteActivity.this, RecommendFollowActivity.class);
                    startActivity(intent);
                }

                @Override
                public void onFinished() {
                    hideSavingDialog();
                }

                @Override
                public void onFailed(int errCode, String errMsg) {
                    // The saving dialog is hidden in onFinished, so failures only need to show the
                    // server's message.
                    showSnackbar(errMsg);
                }
            }, "infoComplete", true);
            showSavingDialog(getString(R.string.register_processing), false);
        }
    }

    @Override
    public void onBackPressed() {
        showWarnDialog();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showWarnDialog();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * This is a one-button reminder whose positive action keeps the builder's default behaviour.
     */
    private void showWarnDialog() {
        DialogBuilder.Builder dialogBuilder = new DialogBuilder.Builder(R.style.SimpleDialog) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                super.onPositiveActionClicked(fragment);
            }
        };
        dialogBuilder
                .message(getResources().getString(R.string.register_input_nickname))
                .positiveAction(getResources().getString(R.string.item_header_confirm));
        AppServices.showDialogFragment(InfoCompleteActivity.this, dialogBuilder);
    }
}
