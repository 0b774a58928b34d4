/*
 * Lets the user edit a nickname, a self-introduction and an avatar, saving each field on its own
 * as soon as it is committed. The fields are filled from the "user" intent extra. When a field
 * loses focus, gets an editor action, or the user picks save in a leave dialog, the one changed
 * value is posted to USER_EDIT. On success the shared mUser is updated and written back to
 * AccountManager and LoginData. An avatar change runs from the picker dialog through
 * onActivityResult, a square crop, an upload-token request and a file upload. Back presses and
 * swipe-close compare the fields with mUser and ask before edits are dropped.
 */
package qsbk.app.remix.ui.user;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrListener;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import qsbk.app.core.model.User;
import qsbk.app.core.model.LoginData;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.upload.IUploadListener;
import qsbk.app.core.net.upload.NormalUpload;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.utils.HeaderHelper;
import qsbk.app.core.utils.MaxLengthFilter;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.widget.DialogFragment;
import qsbk.app.core.widget.DialogBuilder;
import qsbk.app.core.widget.AvatarSheetDialog;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppHelper;

public class EditActivity extends BaseActivity implements View.OnFocusChangeListener {
    protected HeaderHelper headerHelper;
    /**
     * Holds the last values the server accepted: the fields are compared against it to spot edits,
     * it changes only in success callbacks, and it is returned to the caller on finish.
     */
    protected User mUser;

    protected SimpleDraweeView mAvatar;
    protected TextView mNickNameTipsTV;
    /**
     * Set from the crop result; the token callback reads this field, not a parameter, when it
     * starts the upload.
     */
    protected String mSettedAvatarLocalPath = null;
    private EditText mNickNameET;
    private EditText mDescriptionET;

    /**
     * Recreated on every avatar tap; the activity is passed as context and headerHelper is shared
     * with the dialog.
     */
    private AvatarSheetDialog mUserPicSelectDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        Slidr.attach(this,
                AppHelper.getSlidrConfigBuilder().listener(new SlidrListener() {
                    @Override
                    public void onSlideStateChanged(int state) {
                    }

                    @Override
                    public void onSlideChange(float percent) {
                    }

                    @Override
                    public void onSlideOpened() {
                        // Shows at most one dialog: the nickname is checked first, and the
                        // description only when the name matches. Unlike onBackPressed, a null
                        // name or intro skips its check here.
                        if (mUser != null) {
                            if (mUser.name != null && !mUser.name.equals(getNickName())) {
                                showWarnNickDialog();
                            } else if (mUser.intro != null && !mUser.intro.equals(getDescription())) {
                                showWarnDescDialog();
                            }
                        }
                    }

                    @Override
                    public void onSlideClosed() {
                        // A completed swipe runs the same back logic, so unsaved edits still raise
                        // a dialog instead of closing the page.
                        onBackPressed();
                    }
                }).build());
        // Receives savedInstanceState so that what onSaveInstanceState stored through it is
        // restored when the activity is recreated.
        headerHelper = new HeaderHelper(this, savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        headerHelper.onSaveInstanceState(outState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit;
    }

    @Override
    protected void initView() {
        findViewById(R.id.iv_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        setTitle(getResources().getString(R.string.user_edit));
        mAvatar = (SimpleDraweeView) findViewById(R.id.iv_avatar);

        mNickNameTipsTV = (TextView) findViewById(R.id.nick_name_tips);
        mNickNameET = (EditText) findViewById(R.id.et_nick_name);

        mDescriptionET = (EditText) findViewById(R.id.et_description);

        mAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toSelectPic();
            }
        });
    }

    @Override
    protected void initData() {
        initExtra();
        //将现有数据显示在界面上
        if (mUser != null) {
            setNickName(mUser.name);
            setAvatar(mUser.headurl);
            mDescriptionET.setText(mUser.intro);
            // Origin 1 makes the extra tips view visible; for any other origin the view keeps its
            // layout visibility.
            if (mUser.getOrigin() == 1L) {
                findViewById(R.id.tips_qb_user).setVisibility(View.VISIBLE);
            }
        }

        //对昵称输入框焦点改变进行监听
        mNickNameET.setOnFocusChangeListener(this);
        mNickNameET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Saves on every editor action, relying on toSaveName to skip unchanged names.
                // Returning false leaves the action to the default handling as well.
                toSaveName(getNickName());
                return false;
            }
        });

        // Nickname input is passed through MaxLengthFilter with a limit of 24 and a too-long
        // message resource.
        InputFilter filter = new MaxLengthFilter(24, R.string.user_edit_nick_is_too_long);
        //限制昵称长度
        InputFilter[] filters = {filter};
        mNickNameET.setFilters(filters);
        mNickNameET.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Any edit clears the empty or too-short tip left by an earlier save attempt.
                mNickNameTipsTV.setText("");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mDescriptionET.setOnFocusChangeListener(this);
        //限制自我介绍长度
        InputFilter descFilter = new MaxLengthFilter(132, R.string.user_edit_desc_is_too_long);
        InputFilter[] descFilters = {descFilter};
        mDescriptionET.setFilters(descFilters);
    }

    protected void initExtra() {
        Intent intent = getIntent();
        if (intent != null) {
            // If the extra is missing, mUser stays null, and the field filling above and the back
            // checks are skipped.
            mUser = (User) intent.getSerializableExtra("user");
        }
    }

    protected void setAvatar(String url) {
        AppHelper.loadAvatar(mAvatar, url);
    }

    //显示用户昵称
    protected void setNickName(String name) {
        mNickNameET.setText(name);
        // Moves the caret to the end after setText, so typing continues after the existing name.
        Selection.setSelection(mNickNameET.getText(), mNickNameET.getText().length());//光标移到末尾
    }

    protected String getNickName() {
        return mNickNameET.getText().toString().trim();
    }

    protected String getDescription() {
        return mDescriptionET.getText().toString().trim();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focus gain puts the caret at the end and clears the tip. Focus loss is what saves a
        // field when the user taps elsewhere.
        if (v == mNickNameET) {
            if (hasFocus) {
                Selection.setSelection(mNickNameET.getEditableText(),
                        mNickNameET.getText().length());
                mNickNameTipsTV.setText("");
            } else {
                toSaveName(getNickName());
            }
        } else if (v == mDescriptionET) {
            if (hasFocus) {
                Selection.setSelection(mDescriptionET.getEditableText(),
                        mDescriptionET.getText().length());
            } else {
                toSaveDescription(getDescription());
            }
        }
    }

    protected void toSaveDescription(final String desc) {
        // desc is trimmed and non-null, so when intro is null this never matches, and even empty
        // text is posted.
        if (desc.equals(mUser.intro)) return;//无修改, 直接返回

        HttpClient.getInstance().post(ApiUrls.USER_EDIT, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("intro", desc);
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                ToastUtils.Short(R.string.user_edit_desc_success);
                mUser.intro = desc;
                updateCachedUser();
                // Set only by the leave dialog's save choice; the page then closes once the save
                // is confirmed, because onBackPressed now finds the fields equal to mUser.
                if (userLeavePage) {
                    onBackPressed();
                }
            }
        });
        // Shown right after the request is handed to HttpClient, before any response arrives.
        ToastUtils.Short(R.string.user_edit_saving_desc);
    }

    //修改昵称
    protected void toSaveName(final String name) {
        mNickNameTipsTV.setText("");
        // Checks run in order: empty, then too short, then unchanged, and only text that passes
        // all three reaches the server. For example, "abc" gives 3 plus whatever getChineseCount
        // returns; with 0 it is below 4 and rejected, while "abcd" reaches 4 and passes.
        if (TextUtils.isEmpty(name)) {
            mNickNameTipsTV.setText(R.string.user_edit_nick_is_not_allow_empty);
        } else if (name.length() + MaxLengthFilter.getChineseCount(name) < 4) {
            mNickNameTipsTV.setText(R.string.user_edit_nick_is_too_short);
        } else if (name.equals(mUser.name)) {
            return;
        } else {
            HttpClient.getInstance().post(ApiUrls.USER_EDIT, new RequestCallback() {
                @Override
                public Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("name", name);
                    return params;
                }

                @Override
                public void onSuccess(ApiResponse response) {
                    ToastUtils.Short(R.string.user_edit_nick_name_success);
                    mUser.name = name;
                    updateCachedUser();
                    if (userLeavePage) {
                        onBackPressed();
                    }
                }
            });
            ToastUtils.Short(R.string.user_edit_saving_nick_name);
        }
    }

    /**
     * Scans UTF-16 units one at a time and returns true at the first unit outside the accepted
     * set. Each half of a surrogate pair lies between 0xD7FF and 0xE000, so any supplementary
     * character makes it true.
     */
    protected boolean isEmoji(String source) {
        int len = source.length();
        for (int i = 0; i < len; i++) {
            char codePoint = source.charAt(i);

            if (!isNotEmojiCharacter(codePoint)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts NUL, tab, line feed, carriage return and the listed ranges; any other unit counts as
     * emoji.
     */
    private static boolean isNotEmojiCharacter(char codePoint) {
        return (codePoint == 0x0) ||
                (codePoint == 0x9) ||
                (codePoint == 0xA) ||
                (codePoint == 0xD) ||
                ((codePoint >= 0x20) && (codePoint <= 0xD7FF)) ||
                ((codePoint >= 0xE000) && (codePoint <= 0xFFFD)) ||
                ((codePoint >= 0x10000) && (codePoint <= 0x10FFFF));
    }

    /**
     * 上传头像
     */
    public void submitAvatar(String path) {
        // Only starts the token request; the file to upload is taken later from
        // mSettedAvatarLocalPath.
        obtainUploadToken();
    }

    /**
     * 获取上传头像的token
     */
    public void obtainUploadToken(){
        // The saving dialog stays up during the token request and is hidden in onFinished,
        // whatever the outcome.
        showSavingDialog(getString(R.string.user_avatar_uploading));
        HttpClient.getInstance().post(ApiUrls.UPLOAD_HEAD_TOKEN, new RequestCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                String jsonUploadPars = response.getSimpleDataStr("token");
                String imgKey = response.getSimpleDataStr("key");
                // Without a token no upload starts and nothing further is shown to the user.
                if (!TextUtils.isEmpty(jsonUploadPars)) {
                    uploadAvatarToQiniu(mSettedAvatarLocalPath, imgKey, jsonUploadPars);
                }
            }

            @Override
            public void onFailed(int code, String error) {
                showSnackbar(error);
            }

            @Override
            public void onFinished() {
                hideSavingDialog();
            }
        }, "getUploadToken", true);
    }

    /**
     * 上传头像至七牛
     */
    public void uploadAvatarToQiniu(final String upfile, String imgKey, String jsonUploadPars){
        Map<String, String> params = new HashMap<String, String>();
        // The platform id and the account token travel with the upload as extra parameters, next
        // to the key and upload token from the server.
        params.put("user_id",Long.toString(mUser.getPlatformId()));
        params.put("token", AccountManager.getInstance().getToken());
        NormalUpload normalUpload = new NormalUpload();
        normalUpload.addUploadListener(new IUploadListener() {
            @Override
            public void uploadProgress(String key, double percent) {

            }

            @Override
            public void uploadStat(final String headurl, boolean isOK, String msg, JSONObject data) {
                // Hides the saving dialog on both outcomes of the upload.
                hideSavingDialog();
                if (isOK) {
                    showSnackbar(getString(R.string.user_avatar_upload_success));
                    // The returned headurl is stored and cached so other readers of the cached
                    // user see the new avatar.
                    mUser.headurl = headurl;
                    updateCachedUser();
                    mAvatar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mAvatar.setImageURI(Uri.parse("file://" + upfile));
                        }
                    }, 500);
                } else {
                    ToastUtils.Short(msg);
                }
            }
        });
        normalUpload.uploadFile(upfile, imgKey, jsonUploadPars, params);
    }


    private void toSelectPic() {
        // Skips showing the sheet while the activity is finishing, so no dialog is attached to a
        // closing window.
        if(getActivity() != null && !getActivity().isFinishing()) {
            mUserPicSelectDialog = new AvatarSheetDialog(this, headerHelper);
            mUserPicSelectDialog.show();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored here, so the avatar stays unchanged.
        if (resultCode == RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            switch (requestCode){
                case 0:
                    // Request code 0 takes its image from the uri headerHelper reports as
                    // captured, since no data is read from the intent.
                    beginCrop(headerHelper.getCapturedUri());
                    break;

                case 1:
                    // Request code 1 needs a uri in the result intent; without one a toast is
                    // shown and no crop starts.
                    if (data == null || data.getData() == null) {
                        ToastUtils.Short(getString(R.string.user_image_empty));
                    } else {
                        beginCrop(data.getData());
                    }
                    break;

                case Crop.REQUEST_CROP:
                    // The crop result gives the cropped file's path, and only a non-empty path
                    // starts the upload.
                    String path = Crop.getOutput(data).getPath();
                    if (!TextUtils.isEmpty(path)) {
                        mSettedAvatarLocalPath = path;
                        submitAvatar(mSettedAvatarLocalPath);
                    }
                    break;
            }
        }
    }

    //调用Crop.of()方法使已选择的图片裁剪掉一部分
    private void beginCrop(Uri source) {
        // The timestamp gives each crop its own cache file, and any existing file with that name
        // is deleted first.
        File cropFile = new File(getCacheDir(), "cropped_" + System.currentTimeMillis());
        if (cropFile.exists()) {
            cropFile.delete();
        }
        Uri destination = Uri.fromFile(cropFile);
        // Crops to a square of at most 640 by 640; the result comes back to onActivityResult as
        // Crop.REQUEST_CROP.
        Crop.of(source, destination).asSquare().withMaxSize(640, 640).start(this);
    }

    private void updateCachedUser() {
        // Keeps AccountManager and LoginData in step with mUser after each confirmed edit.
        AccountManager.getInstance().setUser(mUser);
        LoginData.updateLoginData(mUser);
    }

    /**
     * Turned on by a save choice in a leave dialog and never turned off, so every later successful
     * save also triggers onBackPressed.
     */
    private boolean userLeavePage = false;

    @Override
    public void onBackPressed() {
        if (mUser != null) {
            // A null name counts as a difference, so a null name shows the dialog until the text is
            // reset. A null intro is compared as empty text.
            if (!getNickName().equals(mUser.name)) {
                //询问是否保存
                showWarnNickDialog();
                return;
            } else if (!getDescription().equals(mUser.intro == null ? "" : mUser.intro)) {
                showWarnDescDialog();
                return;
            }
        }

        // Hands the possibly edited user back to the caller with RESULT_OK.
        Intent intent = new Intent();
        intent.putExtra("user", mUser);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void showWarnDescDialog() {
        DialogBuilder.Builder builder = new DialogBuilder.Builder(R.style.SimpleDialog) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                // The request is started before the flag is set, but its onSuccess runs only after
                // the response. If the text fails validation, no request is sent and the page
                // stays open.
                toSaveDescription(getDescription());
                userLeavePage = true;
                super.onPositiveActionClicked(fragment);
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                // Restores the saved intro and runs the back check again, which finishes unless
                // the nickname differs too.
                mDescriptionET.setText(mUser.intro);
                onBackPressed();
                super.onNegativeActionClicked(fragment);
            }
        };

        builder
                .message(getString(R.string.user_intro_quit_hint))
                .positiveAction(getString(R.string.user_save))
                .negativeAction(getString(R.string.user_not_save));
        AppServices.showDialogFragment(this, builder);
    }

    private void showWarnNickDialog() {
        DialogBuilder.Builder builder = new DialogBuilder.Builder(R.style.SimpleDialog) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                // When the name is empty or too short, toSaveName sets a tip and sends nothing, so
                // the page does not close.
                toSaveName(getNickName());
                userLeavePage = true;
                super.onPositiveActionClicked(fragment);
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                // Restores the saved name and re-runs the back check, so a changed description
                // raises its own dialog next; otherwise the page finishes.
                mNickNameET.setText(mUser.name);
                onBackPressed();
                super.onNegativeActionClicked(fragment);
            }
        };

        builder
                .message(getString(R.string.user_nickname_quit_hint))
                .positiveAction(getString(R.string.user_save))
                .negativeAction(getString(R.string.user_not_save));
        AppServices.showDialogFragment(this, builder);
    }
}
