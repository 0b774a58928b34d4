/*
 * Handles the feedback screen: the user's text and contact are posted to the feedback endpoint,
 * and a successful reply is shown in a dialog that closes the screen when confirmed. Before
 * anything is sent, text that exactly matches a known "@@" command is handled locally instead.
 * These commands flip preference flags, switch domains or open diagnostic screens. A reply may
 * also carry debug instructions, which are checked before the normal reply: code 1 toggles inspect
 * mode and code 2 switches the API domain and then logs out. The contact is saved to preferences
 * on every submit and restored in initData, which relies on the views found in initView already
 * being assigned.
 */
package qsbk.app.remix.ui.feedback;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.r0adkll.slidr.Slidr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.model.User;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.KeyboardUtils;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.widget.CommonEditText;
import qsbk.app.core.widget.DialogFragment;
import qsbk.app.core.widget.SimpleDialog;
import qsbk.app.live.ui.NetworkConfigActivity;
import qsbk.app.live.ui.NetworkDiagnosisActivity;
import qsbk.app.remix.R;
import qsbk.app.remix.model.RecordSpeed;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppHelper;

public class FeedbackActivity extends BaseActivity {
	/**
	 * The contact field is prefilled from the "feedback_contact" preference, which is written on
	 * every submit.
	 */
	private CommonEditText mFeedback_contentET, mContactET;
	private TextView tvHeader;
	private LinearLayout llSubmit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The transparent window background lets the screen underneath show while Slidr's swipe
		// gesture drags this activity away.
		getWindow().setBackgroundDrawableResource(R.color.transparent);
		Slidr.attach(this, AppHelper.getSlidrConfig());
	}

	@Override
	protected void initView() {
		mFeedback_contentET = (CommonEditText) findViewById(R.id.feedback_content);
		mContactET = (CommonEditText) findViewById(R.id.contact);
		llSubmit = (LinearLayout)findViewById(R.id.submit);
		tvHeader = (TextView) findViewById(R.id.tv_header);

		setTitle(getString(R.string.fb));
		setUp();
		llSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doFeedback();
			}
		});
	}

	@Override
	protected void initData() {
		setHeader();
		setContact();
	}

	private void setHeader() {
		User user = AccountManager.getInstance().getUser();
		String defaultName = getString(R.string.fb_hello);
		// A logged-out user or an empty name gets the default greeting. Otherwise the name is
		// wrapped in corner brackets, so "Ann" becomes "「Ann」" before it is formatted into
		// fb_header.
		String email = user == null || TextUtils.isEmpty(user.name) ? defaultName
				: "「" + user.name + "」";
		String content = String.format(
				getResources().getString(R.string.fb_header), email);
		tvHeader.setText(content);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_feedback;
	}

	private void doFeedback() {
		// Trimming means whitespace-only text counts as empty and is never sent.
		final String feedback_content = mFeedback_contentET.getText().toString().trim();
		final String contact = mContactET.getText().toString().trim();
		hideInputBox();
		// The contact is stored before the content is checked, so even an empty or command
		// submission overwrites it. A cleared field stores "", because trim never returns null.
		saveContact(contact);

		if (TextUtils.isEmpty(feedback_content))
			showSnackbar(getString(R.string.fb_empty), getString(R.string.fb_ok));
		else if (doInnerCommandAction(feedback_content)) {

		} else {
			// The button is disabled to block duplicate posts while the request runs; onFinished
			// turns it back on whatever the outcome.
			llSubmit.setClickable(false);
			String url = String.format(ApiUrls.FEEDBACK);
			RequestCallback callback = new RequestCallback() {

				@Override
				public Map<String, String> getParams() {
					Map<String, String> params = new HashMap<>();
					params.put("content", feedback_content);
					params.put("contact", contact);
					return params;
				}

				@Override
				public void onSuccess(ApiResponse response) {
					// Debug replies are checked first; once handled, the screen closes. Code 2
					// also starts a logout, which finishes the activity again when it completes.
					if (doDebugAction(response))
						finish();
					else {
						int err = response.getSimpleDataInt("err");
						// The dialog is skipped if the activity is already finishing, for example
						// after the user backed out while the request ran.
						if (err == 0) {
							String msg = response.getSimpleDataStr("msg");
							if (!isFinishing())
								showDialog(msg);
						} else {
							// err表示反馈出错时的错误码，err_msg表示反馈出错时的错误消息
							ToastUtils.Short(err
									+ response.getSimpleDataStr("err_msg"));
							finish();
						}
					}
				}

				@Override
				public void onFinished() {
					llSubmit.setClickable(true);
				}

			};
			HttpClient.getInstance().post(url, callback);
		}
	}

	private void showDialog(String content) {
		// The positive button closes the whole activity before the base builder handles the click
		// for the dialog fragment.
		SimpleDialog.DialogBuilder dialogBuilder = new SimpleDialog.DialogBuilder(R.style.SimpleDialog) {
			@Override
			public void onPositiveActionClicked(DialogFragment fragment) {
				finish();
				super.onPositiveActionClicked(fragment);
			}
		};

		dialogBuilder.message(content).positiveAction(getString(R.string.fb_confirm));
		AppServices.showDialogFragment(this, dialogBuilder);
	}

	/**
	 * Returns true only when the reply has a nonzero "code". Any exception while reading or
	 * trimming the fields is swallowed and yields false, so the reply falls through to normal
	 * handling.
	 */
	private boolean doDebugAction(ApiResponse result) {
		boolean handle = false;
		try {
			int err = result.getSimpleDataInt("err");
			int code = result.getSimpleDataInt("code");
			int status = result.getSimpleDataInt("status");
			String data = result.getSimpleDataStr("data");
			// A single trailing slash is dropped so the value can serve as a domain, e.g. "host/"
			// becomes "host".
			if (data.endsWith("/"))
				data = data.substring(0, data.length() - 1);

			if (code != 0) {
				// A nonzero err with a nonzero code shows err_msg and is still treated as handled,
				// so the screen closes.
				if (err != 0) {
					ToastUtils.Short(result.getSimpleDataStr("err_msg"));
					handle = true;
				} else {
					switch (code) {
					case 1:
						doInspect(status);
						handle = true;
						break;
					case 2:
						doTestServer(status, data);
						handle = true;
						break;
					// Unknown codes are also reported as handled, which closes the screen without
					// any message.
					default:
						handle = true;
						break;
					}
				}
			}
		} catch (Exception e) {

		}
		return handle;
	}

	private void doInspect(int status) {
		// Status 0 turns inspect mode off and any other value turns it on; the mode is stored as a
		// string, not a boolean.
		if (status == 0) {
			PreferenceUtils.instance().putString("inspect_mode", "inspect_off");
			ToastUtils.Short(getString(R.string.fb_turn_off_inspect));
		} else {
			PreferenceUtils.instance().putString("inspect_mode", "inspect_on");
			ToastUtils.Short(getString(R.string.fb_turn_on_inspect));
		}
	}

	private void doTestServer(int status, String data) {
		// The API domain changes before logout, so the logout request below already goes to the
		// new domain.
		ApiUrls.setApiDomain(data);
		if (status == 0)
			ToastUtils.Short(getString(R.string.fb_turn_off_testserver));
		else
			ToastUtils.Short(getString(R.string.fb_turn_on_testserver));
		toLogout();
	}

	private void hideInputBox() {
		KeyboardUtils.hideSoftInput(this);
	}

	private void toLogout() {
		showSavingDialog(R.string.setting_logout_processing);
		RequestCallback callback = new RequestCallback() {

			@Override
			public void onFinished() {
				// 不管注销请求结果如何都执行本地登出
				hideSavingDialog();
				doLogout();
			}
		};
		HttpClient.getInstance().post(ApiUrls.LOGOUT, callback, "logout", true);
	}

	private void doLogout() {
		AppHelper.doLogout();
		// RESULT_OK tells the caller the user was logged out.
		setResult(RESULT_OK);
		finish();
	}

	private boolean doInnerCommandAction(String feedback_content) {
		boolean handle = false;
		if (feedback_content != null) {
			if (feedback_content.equals("@@speed")) {
				doSpeed();
			} else if (feedback_content.equals("@@biu")) {
				doBiu();
			} else if (feedback_content.equals("@@speedfast")) {
				doSpeedFast();
			} else if (feedback_content.equals("@@beatprogress")) {
				doBeatProgress();
			} else if (feedback_content.equals("@@changemusic")) {
				doChangeMusic();
			} else if (feedback_content.equals("@@shareqiuvideo")) {
				doShareQiuVideo();
			} else if (feedback_content.equals("@@remixconfig")
					|| feedback_content.equals("@@config")) {
				doRemixConfig();
			} else if (feedback_content.equals("@@live") || feedback_content.startsWith("@@livetest")) {
				// Every "@@" is stripped, so "@@livetest2" passes "livetest2" and "@@live" passes
				// "live".
				doLiveTest(feedback_content.replace("@@", ""));
			}else if (feedback_content.equals("@@jinshan")
                    || feedback_content.equals("@@qiniu")) {
                doChangeLiveSource(feedback_content);
            }else if(feedback_content.equalsIgnoreCase("@@liveinfo")){
                doLiuPengRequirement();
            } else if (feedback_content.equalsIgnoreCase("@@netdiagnosis") || feedback_content.equalsIgnoreCase("@@rtmpping") || feedback_content.equalsIgnoreCase("@@ping")) {
                doNetworkDiagnosisRequirement();
            }else if(feedback_content.equalsIgnoreCase("@@hdl") || feedback_content.equalsIgnoreCase("@@rtmp")){
                // Case is kept, so "@@HDL" stores "HDL" as live_play_protocol.
                doChangeLivePlayProtocolRequirement(feedback_content.replace("@@", ""));
            }else if(feedback_content.startsWith("@@openweb ")){
                // Everything after the prefix is the URL, e.g. "@@openweb abc" opens "abc". Any
                // later repeat of the prefix is also removed.
                doOpenWeb(feedback_content.replace("@@openweb ", ""));
            }else {
                return handle;
            }

			handle = true;
		}
		return handle;
	}

    private void doOpenWeb(String url){
        qsbk.app.core.web.ui.WebActivity.launch(this, url);
    }

    private void doChangeLivePlayProtocolRequirement(String protocol){
        PreferenceUtils.instance().putString("live_play_protocol",protocol);
        ToastUtils.Short("已切换为 " + protocol);
    }

    private void doNetworkDiagnosisRequirement() {
        startActivity(new Intent(this, NetworkDiagnosisActivity.class));
    }

	private void doRemixConfig() {
		startActivity(new Intent(this, NetworkConfigActivity.class));
	}

    private void doLiuPengRequirement(){
        // Toggles show_live_info; the toast wording reflects the value that is about to be stored.
        boolean showLiveInfo = PreferenceUtils.instance().getBoolean("show_live_info",false);
        ToastUtils.Short(showLiveInfo ? "不显示了" :"切为显示");
        PreferenceUtils.instance().putBoolean("show_live_info",!showLiveInfo);
    }

    private void doChangeLiveSource(String action){
        if(action.equals("@@jinshan")){
            // The push source is stored as the string "2" or "1", not as an int.
            PreferenceUtils.instance().putString("live_push_source","2");
            ToastUtils.Short("推流切换到金山");
        }else if(action.equals("@@qiniu")){
            PreferenceUtils.instance().putString("live_push_source","1");
            ToastUtils.Short("推流切换到七牛");
        }
    }

	private void doLiveTest(String domainNickname) {
		// Every "live" in LIVE_DOMAIN is replaced by the nickname, so the nickname "live" leaves
		// it unchanged. Both the plain and HTTPS live domains get the same value.
		String liveDomain = ApiUrls.LIVE_DOMAIN.replace("live", domainNickname);
		ApiUrls.setLiveDomain(liveDomain);
		ApiUrls.setLiveHttpsDomain(liveDomain);
		// The production API domain is used only for exactly "live"; every livetest variant points
		// the API at TEST_DOMAIN.
		ApiUrls.setApiDomain("live".equals(domainNickname) ? ApiUrls.API_DOMAIN : ApiUrls.TEST_DOMAIN);
        // Only "live" or "livetest…" nicknames reach here, so the pay domain is always reset to
        // one of the two values.
        if(domainNickname.startsWith("livetest")){
            ApiUrls.setPayDomain("https://pay.app.example/paytest");
        }else if("live".equals(domainNickname)){
            ApiUrls.setPayDomain("https://pay.app.example");
        }
		ToastUtils.Short("直播已切换到`" + domainNickname + "`环境");
	}

	private void doShareQiuVideo() {
		// Like the other toggles below, this reads the flag with a false default, inverts it,
		// stores it and reports the new state.
		boolean isOpen = PreferenceUtils.instance().getBoolean("share_qiuvideo", false);
		isOpen = !isOpen;
		PreferenceUtils.instance().putBoolean("share_qiuvideo", isOpen);
		ToastUtils.Short(isOpen ? "已开启分享糗视频" : "已关闭分享糗视频");
	}

	private void doChangeMusic() {
		boolean isOpen = PreferenceUtils.instance().getBoolean("change_music", false);
		isOpen = !isOpen;
		PreferenceUtils.instance().putBoolean("change_music", isOpen);
		ToastUtils.Short(isOpen ? "已开启长按take视频封面切换音乐" : "已关闭长按take视频封面切换音乐");
	}

	private void doBiu() {
	    boolean biuEnable = PreferenceUtils.instance().getBoolean("biu_enable", false);
	    biuEnable = !biuEnable;
	    PreferenceUtils.instance().putBoolean("biu_enable", biuEnable);
        ToastUtils.Short(getString(biuEnable ? R.string.fb_turn_on_biu : R.string.fb_turn_off_biu));
    }

	private void doSpeed() {
		// Each choice's label matches its numeric speed; the list order sets the menu order.
		List<RecordSpeed> list = new ArrayList<RecordSpeed>();
		list.add(new RecordSpeed("4", 4));
		list.add(new RecordSpeed("6", 6));
		list.add(new RecordSpeed("8", 8));
		list.add(new RecordSpeed("10", 10));
		list.add(new RecordSpeed("16", 16));
		list.add(new RecordSpeed("20", 20));
		list.add(new RecordSpeed("40", 40));
		list.add(new RecordSpeed("80", 80));
		list.add(new RecordSpeed("100", 100));

		buildInspectMenu(list);
	}

	private void doSpeedFast() {
		boolean speedFast = PreferenceUtils.instance().getBoolean("record_speed_fast", false);
		speedFast = !speedFast;
		PreferenceUtils.instance().putBoolean("record_speed_fast", speedFast);
		ToastUtils.Short(speedFast ? "已开启拍摄默认快速" : "已关闭拍摄默认快速");
	}

	private void doBeatProgress() {
		boolean beatProgress = PreferenceUtils.instance().getBoolean("beat_progress", false);
		beatProgress = !beatProgress;
		PreferenceUtils.instance().putBoolean("beat_progress", beatProgress);
		ToastUtils.Short(beatProgress ? "已开启音乐节奏点进度条" : "已关闭节奏点进度条");
	}

	private void buildInspectMenu(final List<RecordSpeed> list) {
		// 列表功能
		CharSequence[] items = new CharSequence[list.size()];
		// The menu's item index maps straight back to the list, so the clicked position selects
		// which speed is stored.
		for (int i = 0; i < list.size(); ++i)
			items[i] = list.get(i).title;

		AlertDialog.Builder menu = new AlertDialog.Builder(this);
		menu.setTitle(getString(R.string.fb_choose_speed))
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int speed = list.get(which).speed;
						// Saves the chosen value as the "record_speed" int; nothing is saved if
						// the menu is dismissed.
						PreferenceUtils.instance().putInt("record_speed", speed);
						ToastUtils.Short(getString(R.string.fb_choose_success));
					}
				}).show();
	}

	// 设置上一次的联系方式
	private void setContact() {
		// A null default means no contact has been saved yet, and the field is left untouched.
		String contact = PreferenceUtils.instance().getString("feedback_contact", null);
		if (contact != null)
			mContactET.setText(contact);
	}

	private void saveContact(String contact) {
		// The trimmed text passed from doFeedback is never null, so the stored contact is always
		// replaced.
		if (contact != null)
			PreferenceUtils.instance().putString("feedback_contact", contact);
	}
}
