/*
 * Completes a sign-up through a third-party account: the credentials and profile hints come from
 * the launching Intent, and the provider's user-info endpoint is then queried to prefill the
 * nickname and avatar. The fields token, type, openid, expires, name and avatar are shared by the
 * Intent readers, the profile callback and the signup request, and a later value overwrites an
 * earlier one. Submitting checks the nickname, then posts the signup with either the locally
 * chosen avatar or the provider's avatar URL. On success it stores the user, token and user
 * signature in AccountManager, records the login, binds push and finishes with RESULT_OK.
 */
package qsbk.app.remix.ui.login;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import qsbk.app.core.model.User;
import qsbk.app.core.model.LoginData;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.utils.DeviceUtils;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.core.utils.MaxLengthFilter;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.receiver.PushHelper;
import qsbk.app.remix.ui.user.EditActivity;

/**
 * 完成信息
 */
public class SnsSignupActivity extends EditActivity {

    /**
     * Chooses which provider endpoint loadData queries; only initData reads it from the Intent.
     */
    private String sns;
    private String openid;
    private String token;
    /**
     * Stays 0 when the extra is absent, and is sent to the server as a decimal string.
     */
    private long expires;
    /**
     * Sent to the server as is, and later parsed with Integer.parseInt for LoginData, so it has to
     * be a decimal integer string or parseInt throws.
     */
    private String type;
    /**
     * Remote avatar URL from the Intent or the provider profile; signup uses it only when no local
     * avatar has been chosen.
     */
    protected String avatar;
    protected String gender;

    private String name;

    private TextView btnDone;

    @Override
    protected void initView() {
        super.initView();
        btnDone = (TextView) findViewById(R.id.tv_action);

    }

	@Override
	protected void initData() {
		super.initData();

		Intent intent = getIntent();
		if (intent != null) {
			token = intent.getStringExtra("token");
			type = intent.getStringExtra("type");
			sns = intent.getStringExtra("sns");
			openid = intent.getStringExtra("openid");
			expires = intent.getLongExtra("expires", 0);
			name = intent.getStringExtra("name");
			avatar = intent.getStringExtra("avatar");
			gender = intent.getStringExtra("gender");
		}
		// Fills the views from the Intent values first, so they show something before the profile
		// request answers; loadData overwrites them on success.
		setUserViewContent();

		this.loadData();

        findViewById(R.id.iv_up).setVisibility(View.GONE);
        this.setTitle(getString(R.string.register_title));
		btnDone.setVisibility(View.VISIBLE);
        btnDone.setText(R.string.login_done);
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				submitSignup();
			}
		});

        this.findViewById(R.id.tv_description).setVisibility(View.GONE);
        this.findViewById(R.id.et_description).setVisibility(View.GONE);
        this.findViewById(R.id.line_description).setVisibility(View.GONE);
	}

	@Override
	protected void initExtra() {
		// Reads the same extras as initData except sns, so the two readers leave these fields with
		// the same values.
		super.initExtra();
		Intent intent = getIntent();
		if (intent != null) {
			token = intent.getStringExtra("token");
			type = intent.getStringExtra("type");
			openid = intent.getStringExtra("openid");
			expires = intent.getLongExtra("expires", 0);
			name = intent.getStringExtra("name");
			avatar = intent.getStringExtra("avatar");
			gender = intent.getStringExtra("gender");
		}
	}

	//设置昵称和头像
	protected void setUserViewContent() {
		// An empty name leaves the nickname field as it is, but the avatar is passed on even when
		// it is null.
		if (!TextUtils.isEmpty(name)) {
			setNickName(name);
		}
		setAvatar(avatar);
	}

	public void loadData() {
		String url = null;
		// Matching ignores case, so "QQ" works too; a null or unknown sns returns before any
		// request and keeps the Intent values.
		if ("qq".equalsIgnoreCase(sns)) {
			url = "https://graph.qq.com/user/get_user_info?access_token=" + token + "&oauth_consumer_key=QQ_APP_ID_PLACEHOLDER&openid=" + openid;
		} else if ("wb".equalsIgnoreCase(sns)) {
			url = "https://api.weibo.com/2/users/show.json?access_token=" + token + "&uid=" + openid;
		} else if ("wx".equalsIgnoreCase(sns)) {
			url = String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s", token, openid);
		} else {
			return;
		}
		HttpClient.getInstance().get(url, new RequestCallback() {
			@Override
			public void onSuccess(ApiResponse response) {
				super.onSuccess(response);
				// Each provider names its fields differently; optString gives "" for a missing
				// key, so a missing nickname leaves the field untouched through
				// setUserViewContent.
				JSONObject json = response.parent;
				if ("qq".equalsIgnoreCase(sns)) {
					name = json.optString("nickname");
					avatar = json.optString("figureurl_qq_2"); // 头像图片url
				} else if ("wb".equalsIgnoreCase(sns)) {
					name = json.optString("name");
					avatar = json.optString("avatar_large");
				} else if ("wx".equalsIgnoreCase(sns)) {
					name = json.optString("nickname");
					avatar = json.optString("headimgurl");
				}
				setUserViewContent();
			}
		});
	}

	protected void submitSignup() {
		// Reads what the user typed now, not the name field, so edits made after prefilling are
		// what gets submitted.
		final String name = getNickName();
        if (TextUtils.isEmpty(name)) {
            mNickNameTipsTV.setText(R.string.user_edit_nick_is_not_allow_empty);
            return;
        } else if (((name.length() + MaxLengthFilter.getChineseCount(name)) < 4)) {
            mNickNameTipsTV.setText(R.string.user_edit_nick_is_too_short);
            return;
        } else if (isEmoji(name)) {
            mNickNameTipsTV.setText(R.string.user_edit_nick_is_emoji);
            return;
        }

		RequestCallback callback = new RequestCallback() {
			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> header = new HashMap<>();
				header.put("Source", "android_" + DeviceUtils.getSystemVersion());
				return header;
			}

			@Override
			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("token", token);
				params.put("type", type);
				params.put("openid", openid);
				params.put("expires", Long.toString(expires));
				params.put("login", name);
				String avatarValue = null;
                String avatarType = "";
                // A locally chosen avatar wins over the provider URL; avatarType records which one
                // was picked ("bit" or "url").
                if (!TextUtils.isEmpty(mSettedAvatarLocalPath)) {
                    avatarValue = mSettedAvatarLocalPath;
                    avatarType = "bit";
                } else if (!TextUtils.isEmpty(avatar)) {//第三方的头像
                    avatarValue = avatar;
                    avatarType = "url";
                }

				if (!TextUtils.isEmpty(avatarValue) && "bit".equals(avatarType)) {
					// The local file is re-encoded as JPEG at quality 95 and sent as Base64
					// without line breaks, so the whole image fits in one form value.
					Bitmap bitmap = BitmapFactory.decodeFile(avatarValue);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					try {
						if (bitmap.compress(Bitmap.CompressFormat.JPEG, 95, baos)) {
							byte[] buff = android.util.Base64.encode(baos.toByteArray(), android.util.Base64.NO_WRAP);
							avatarValue = new String(buff);
							baos.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (bitmap != null && !bitmap.isRecycled()) {
							bitmap.recycle();
						}
					}
				}
				// avatar_type is sent in every case, as an empty string when there is no avatar.
				if (!TextUtils.isEmpty(avatarValue)) {
					params.put("avatar", avatarValue);
					params.put("avatar_type", avatarType);
                } else {
                    params.put("avatar_type", "");
				}
				// Passes the previously logged-in uid saved in the preferences on an earlier
				// successful signup.
				if (!TextUtils.isEmpty(PreferenceUtils.instance().getString("last_login_uid", ""))) {
					params.put("pre", PreferenceUtils.instance().getString("last_login_uid", ""));
				}
				return params;
			}

			@Override
			public void onSuccess(ApiResponse res) {
				ToastUtils.Short(R.string.register_success);
				final User user = res.getResponse("user", new TypeToken<User>() {
				});
				if (TextUtils.isEmpty(user.headurl)) {
					if (!TextUtils.isEmpty(mSettedAvatarLocalPath)) {
						user.headurl = "file://" + mSettedAvatarLocalPath;
					} else if (!TextUtils.isEmpty(avatar)) {
						user.headurl = avatar;
					}
				}
				AccountManager.getInstance().setUser(user);

				AccountManager.getInstance().setToken(res.getSimpleDataStr("token"));
                AccountManager.getInstance().setUserSig(res.getSimpleDataStr("usersig"));

				// The token is read from the response a second time, and type must parse as an
				// integer here.
				LoginData loginData = new LoginData(user, res.getSimpleDataStr("token"), Integer.parseInt(type));
				LoginData.addNewLoginDataIfNotExists(loginData);
				if (user != null) {
					// Saved here and sent back as "pre" by the next signup's getParams.
					PreferenceUtils.instance().putString("last_login_uid", "" + user.getPlatformId());
				}
				toPushUserBind();
				setResult(RESULT_OK);
                SnsSignupActivity.this.finish();
			}

			@Override
			public void onFinished() {
				// Runs after both success and failure, so the dialog shown after posting is always
				// hidden.
				hideSavingDialog();
			}

			@Override
			public void onFailed(int errorCode, String msg) {
				showSnackbar(msg);
			}

		};
		HttpClient.getInstance().post(ApiUrls.SIGNUP, callback, "signup", true);
		// Shown right after the request is queued; onFinished hides it.
		showSavingDialog(getString(R.string.register_processing), false);
	}

	protected void toPushUserBind() {
		PushHelper.toBindPush(true);
	}

	@Override
	protected void toSaveName(final String name) {
        // Clears the previous tip before the same three checks submitSignup uses, so a valid name
        // leaves the tip blank.
        mNickNameTipsTV.setText("");

        if (TextUtils.isEmpty(name)) {
            mNickNameTipsTV.setText(R.string.user_edit_nick_is_not_allow_empty);
            return;
        } else if (((name.length() + MaxLengthFilter.getChineseCount(name)) < 4)) {
            mNickNameTipsTV.setText(R.string.user_edit_nick_is_too_short);
            return;
        } else if (isEmoji(name)) {
            mNickNameTipsTV.setText(R.string.user_edit_nick_is_emoji);
            return;
        }

		RequestCallback callback = new RequestCallback() {
			@Override
			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				try {
					// UTF-8 is always available in Java, so the catch should not run in practice;
					// if it did, the request would go out without "login".
					params.put("login", URLEncoder.encode(name, "utf-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				return params;
			}

			@Override
			public void onFailed(int errorCode, String msg) {
				// Only failures are reported back to the user, as tip text under the nickname;
				// success changes nothing on screen.
				mNickNameTipsTV.setText(msg);
			}
		};
		HttpClient.getInstance().get(ApiUrls.SIGNUP, callback);
	}

	@Override
    public void submitAvatar(String saveName) {
        // Waits 500 ms before showing the locally saved file; saveName is not used, and the image
        // comes from mSettedAvatarLocalPath.
        mAvatar.postDelayed(new Runnable() {
            @Override
            public void run() {
                mAvatar.setImageURI(Uri.parse("file://" + mSettedAvatarLocalPath));
            }
        }, 500);
    }

}
