/*
 * Collects a name, an ID card number and a cropped photo of the card, then uploads them for manual
 * identity review. Edits to either field, a new photo and deleting the photo all re-run
 * validate(), which enables the submit button only when every input passes. The photo arrives in
 * onActivityResult from the camera or gallery, goes through the Crop library, and its cache path
 * is kept in mSettedAvatarLocalPath. Submitting first posts for an upload token and key, then
 * passes the file, token and user fields (name and card number AES-encrypted) to NormalUpload; on
 * success AuthAuditBackActivity opens.
 */
package qsbk.app.remix.ui.auth;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.r0adkll.slidr.Slidr;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import qsbk.app.core.model.User;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.net.upload.IUploadListener;
import qsbk.app.core.net.upload.NormalUpload;
import qsbk.app.core.ui.BrowseLargeImageActivity;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.CryptoUtils;
import qsbk.app.core.utils.HeaderHelper;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.utils.ValidationUtils;
import qsbk.app.core.widget.AvatarSheetDialog;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppHelper;

public class AuthManualActivity extends BaseActivity {

    private ImageView ivUpload, ivCard, ivDelete;
    private EditText etName, etCard;
    private TextView tvSubmit;
    /**
     * Path of the cropped card photo in the cache directory. It is null until a crop succeeds and
     * is reset to null by the delete button; the submit click only starts the upload while it is
     * non-null.
     */
    protected String mSettedAvatarLocalPath = null;
    protected HeaderHelper headerHelper;
    private User mUser;

    /**
     * Key given to CryptoUtils.encrypt for the name and card number sent with the upload.
     */
    private String aesKey = "YOUR_AES_KEY_16B";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_auth_manual;
    }

    @Override
    protected void initView() {
        setUp();
        setTitle("实名认证");
        Slidr.attach(this, AppHelper.getSlidrConfig());

        etName = (EditText) $(R.id.et_name);
        etCard = (EditText) $(R.id.et_card);
        ivUpload = (ImageView) $(R.id.iv_upload);
        ivCard = (ImageView) $(R.id.iv_card);
        ivDelete = (ImageView) $(R.id.iv_delete);
        tvSubmit = (TextView) $(R.id.tv_submit);
    }

    @Override
    protected void initData() {
        // The user is read once here; only its platform id is used, as the user_id field of the
        // upload.
        mUser = AppServices.getInstance().getUserInfoProvider().getUser();
        etName.addTextChangedListener(mTextWatcher);
        etCard.addTextChangedListener(mTextWatcher);

        ivUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toSelectPic();
            }
        });

        // Deleting the photo puts the upload placeholder back. Because ivCard is then GONE, the
        // validate() call disables submit.
        ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivDelete.setVisibility(View.GONE);
                ivCard.setVisibility(View.GONE);
                ivUpload.setVisibility(View.VISIBLE);
                mSettedAvatarLocalPath = null;
                validate();
            }
        });

        ivCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AuthManualActivity.this, BrowseLargeImageActivity.class);
                intent.putExtra("url", "file://" + mSettedAvatarLocalPath);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built from the saved state and written back in onSaveInstanceState; the picker dialog
        // uses it, and camera results read the captured URI from it.
        headerHelper = new HeaderHelper(this, savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        headerHelper.onSaveInstanceState(outState);
    }

    /**
     * Every text change in the name or card field re-runs validate, so the button state follows
     * the input as it is typed.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            validate();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Enables submit only if the name has at least two characters and no space, the card number
     * has at least 15 characters, ValidationUtils.validate returns an empty string for it, and the
     * photo preview is visible. Example: a two-character name, a 15-character number that the
     * validator accepts and a cropped photo enable the button; the same name with a space in the
     * middle disables it. A ParseException from the validator also leaves the button disabled.
     */
    private void validate() {
        try {
            if (etName.getText().toString().length() >= 2 && !etName.getText().toString().contains(" ")
                    && etCard.getText().toString().length() >= 15 && ivCard.getVisibility() == View.VISIBLE && "".equals(ValidationUtils.validate(etCard.getText().toString()))) {
                tvSubmit.setClickable(true);
                tvSubmit.setBackgroundResource(R.drawable.btn_yellow_selector);
                tvSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mSettedAvatarLocalPath != null) {
                            submitAvatar(mSettedAvatarLocalPath);
                        }
                    }
                });
            } else {
                tvSubmit.setClickable(false);
                tvSubmit.setBackgroundResource(R.drawable.bg_auth_next);
            }
        } catch (ParseException e) {
            e.printStackTrace();
            tvSubmit.setClickable(false);
            tvSubmit.setBackgroundResource(R.drawable.bg_auth_next);
        }
    }

    /**
     * Results other than RESULT_OK are dropped without calling super. Request 0 is a camera
     * capture whose URI headerHelper holds, 1 is a gallery pick whose URI comes in data, and
     * Crop.REQUEST_CROP returns the cropped file.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (resultCode == RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            switch (requestCode) {

                case 0: // 拍照返回
                    beginCrop(headerHelper.getCapturedUri());
                    break;
                case 1: // 相册返回
                    if (data != null && data.getData() != null)
                        beginCrop(data.getData());
                    else {
                        ToastUtils.Short(getString(R.string.user_image_empty));
                    }
                    break;
                case com.soundcloud.android.crop.Crop.REQUEST_CROP:
                    // The output URI points at the cache file chosen in beginCrop; an empty path
                    // leaves the current photo unchanged.
                    Uri output = Crop.getOutput(data);
                    String path = output.getPath();
                    if (!TextUtils.isEmpty(path)) {
                        mSettedAvatarLocalPath = path;
                        // The preview is shown after a 500 ms delay. validate runs here only if
                        // the text fields already pass their length and space checks; otherwise
                        // the text watcher re-checks once the user types.
                        ivCard.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ivCard.setImageURI(Uri.parse("file://" + path));
                                ivCard.setVisibility(View.VISIBLE);
                                ivDelete.setVisibility(View.VISIBLE);
                                ivUpload.setVisibility(View.GONE);
                                if (etName.getText().toString().length() >= 2 && !etName.getText().toString().contains(" ")
                                        && etCard.getText().toString().length() >= 15) {
                                    validate();
                                }
                            }
                        }, 500);
                    }
                    break;
            }
        }
    }

    /**
     * Crops into a new cache file named from the current millisecond time, limited to 640x640. The
     * result comes back to onActivityResult as Crop.REQUEST_CROP.
     */
    private void beginCrop(Uri source) {
        File imageFile = new File(getCacheDir(), "cropped_" + System.currentTimeMillis());
        if (imageFile.exists()) {
            imageFile.delete();
        }
        Crop.of(source, Uri.fromFile(imageFile)).withMaxSize(640, 640).start(this);
    }

    /**
     * 上传证件照片，先获取上传凭证
     */
    public void submitAvatar(String filePath) {
        // The upload later reads the path from mSettedAvatarLocalPath, so the sequence is: token
        // request, then uploadAvatarToQiniu.
        obtainUploadToken();
    }

    /**
     * Shows the progress dialog and posts source and source_id. A non-empty token in the reply
     * starts the upload together with the returned key. On failure the reason is shown and the
     * dialog is hidden; on the success path the dialog is hidden in the upload callback.
     */
    public void obtainUploadToken() {
        showSavingDialog("正在上传您的信息");
        HttpClient.getInstance().post(ApiUrls.AUTH_MANUAL_PHOTO, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("source", "" + AppServices.getInstance().getUserInfoProvider().getUserOrigin());
                params.put("source_id", "" + AppServices.getInstance().getUserInfoProvider().getUserId());
                return params;
            }

            @Override
            public void onSuccess(ApiResponse apiResponse) {
                String token = apiResponse.getSimpleDataStr("token");
                String key = apiResponse.getSimpleDataStr("key");
                if (!TextUtils.isEmpty(token)) {
                    uploadAvatarToQiniu(mSettedAvatarLocalPath, key, token);
                }
            }

            @Override
            public void onFailed(int errcode, String reason) {
                showSnackbar(reason);
                hideSavingDialog();
            }
        }, "getUploadToken", true);
    }

    /**
     * Sends the platform id, the account token, source, source_id and the encrypted name and card
     * number along with the file. If encryption throws, both encrypted fields may be missing and
     * the upload still goes ahead.
     */
    public void uploadAvatarToQiniu(String imagePath, String key, String token) {
        final Map<String, String> params = new HashMap<>();
        params.put("user_id", Long.toString(mUser.getPlatformId()));
        params.put("token", AccountManager.getInstance().getToken());
        params.put("source", "" + AppServices.getInstance().getUserInfoProvider().getUserOrigin());
        params.put("source_id", "" + AppServices.getInstance().getUserInfoProvider().getUserId());
        try {
            params.put("name", CryptoUtils.encrypt(aesKey, etName.getText().toString()));
            params.put("idcard", CryptoUtils.encrypt(aesKey, etCard.getText().toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        NormalUpload uploader = new NormalUpload();
        uploader.addUploadListener(new IUploadListener() {
            @Override
            public void uploadProgress(String id, double percent) {
            }

            @Override
            public void uploadStat(String id, boolean ok, String info, JSONObject result) {
                hideSavingDialog();
                if (result != null) {
                    if (result.optInt("err") == 0) {
                        if (ok) {
                            showSnackbar("上传成功");
                            Intent intent = new Intent(AuthManualActivity.this, AuthAuditBackActivity.class);
                            startActivity(intent);
                        } else {
                            ToastUtils.Short(info);
                        }
                    } else {
                        ToastUtils.Short(result.optString("err_msg"));
                    }
                }
            }
        });
        uploader.uploadFile(imagePath, key, token, params);
    }

    /**
     * Created on first use and reused afterward, so later taps show the same dialog.
     */
    private AvatarSheetDialog mUserPicSelectDialog;

    private void toSelectPic() {
        // No dialog is shown once the activity is finishing.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (mUserPicSelectDialog == null) {
            mUserPicSelectDialog = new AvatarSheetDialog(this, headerHelper);
        }
        mUserPicSelectDialog.show();
    }

}
