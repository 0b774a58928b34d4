/*
 * Starts the installed qsbk.app client's SSO activity for a result and passes its answer to an
 * SsoAuthListener. authorize puts the client id, redirect URI and comma-joined permissions into an
 * explicit intent. tryNativeClient resolves that activity, checks its package signature against
 * the stored one, and starts it with the request code. The host Activity must forward its
 * onActivityResult here, where the "json_resp" extra becomes onComplete, a cancel becomes
 * onCancel, and a parse failure becomes onAuthException. isSupportSSO is a separate check of the
 * installed client's version code.
 */
package lib.open.qiushibaike.com;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

/**
 * 负责授权的类，目前支持SSO。
 * 
 */
public class QiubaiSsoAuthorizer {

	private static final String LOG_TAG = "SSO";
	
	/** 成功 */
	public static final int ERROR_CODE_SUCCESS = 0;
	/** 糗百客户端未安装	 */
	public static final int ERROR_CODE_NOT_INSTALLED = 201;
	/** 应用签名错误	 */
	public static final int ERROR_CODE_SIGNATURE_ERROR = 202;
	/** 授权页面找不到	 */
	public static final int ERROR_CODE_ACTIVITY_NOT_FOUND = 203;
	/** 解析回调数据错误	 */
	public static final int ERROR_CODE_PARSE_JSON_ERROR = 205;

	/** 客户端ID参数名称	 */
	public static final String KEY_CLIENT_ID = "client_id";
	/** 页面跳转地址参数名称	 */
	public static final String KEY_REDIRECT_URI = "redirect_uri";
	/** 授权权限参数名称	 */
	public static final String KEY_PERMISSIONS = "permissions";

	/** 糗百包名 */
	public static final String QB_PACKAGE_NAME = "qsbk.app";
	/** sso授权页面的activity名称 */
	public static final String QB_SSO_AUTHORIZE_ACTIVITY_NAME = "qsbk.app.open.auth.SSOAuthActivity";
	/** 支持SSO的糗百APP最低版本 */
	public static final int QB_SUPPORT_SSO_VERSION = 83;
	
	/** 糗百签名 */
	private static final String QB_APP_SIGNATURE ="308201db30820144a00302010202044e68b282300d06092a864886f70d01010505003032310b3009060355040613027a683110300e060355040713076265696a696e673111300f0603550403130877616e676a69616e301e170d3131303930383132313831305a170d3336303930313132313831305a3032310b3009060355040613027a683110300e060355040713076265696a696e673111300f0603550403130877616e676a69616e30819f300d06092a864886f70d010101050003818d00308189028181008caf644db1c5e64ad90f38c82a46884a0c2b55ec1a4104e26e6564085e21cd948e62447d09acadddedc864a49969191ff8e290bfd06a5824cd4b9fac2aada8914e7cfe2c1067e40e09e454d3ec3da3f319612219dfb1eff11873e17116eeb66724ea753bc1c1a66ed295a5e8d354146352cef6f25ec20d346f347524f6a2b3190203010001300d06092a864886f70d01010505000381810014e10ee279d08ea1b3a13dded79d9c53b1d9fbe7ed9987d2a26f1a7f52e27a6664ee626870fc1df1c99b5f2958a1077e93dc538072019a4c7ad775a4585a56b454d002103dcd3b1c5f3cbfde9817a7ea7905c08b9516399f8ae0fb3478583abf184e430b42e7919426b5dfd19a4f16c1a857cc12c03b8dd3f68cbbdb667d8a86";
	
	/** 发起授权请求时的requestCode */
	private int mRequestCode = 10001;
	
	/**
	 * Host activity: used for package-manager queries and to start the SSO activity, so its
	 * onActivityResult is where the result arrives.
	 */
	private Activity mActivity;
	/** 授权监听器	 */
	private SsoAuthListener mAuthListener;
	
	/**
	 * Supplies the client id and redirect URI sent in the intent.
	 */
	private QiubaiAppConfig qiubai;

	private String[] authPermissions;
	
	/**
	 * Both arguments are checked here, so later methods use them without null checks.
	 */
	QiubaiSsoAuthorizer(QiubaiAppConfig qiubai,Activity activity) {
		this.qiubai = qiubai;
		this.mActivity = activity;
		
		if (null == mActivity || null == this.qiubai) {
			throw new RuntimeException("activity or qiubai is null");
        }
	}

	/**
	 * The listener is stored before launching because both the immediate failure path and the
	 * later onActivityResult report through it; a new call replaces the previous listener.
	 */
	public void authorize(String[] response_types, SsoAuthListener listener) {
		mAuthListener = listener;

		Intent sso_intent = new Intent();
		sso_intent.putExtra(KEY_CLIENT_ID, qiubai.getClientId());
		sso_intent.putExtra(KEY_REDIRECT_URI, this.qiubai.getRedirectURI());
		if (response_types != null && response_types.length > 0) {
			// Example: {"read","write"} becomes "read,write"; a null or empty array leaves the
			// permissions extra out.
			sso_intent.putExtra(KEY_PERMISSIONS, TextUtils.join(",", response_types));
		}
		authPermissions = response_types;
		int errorCode = tryNativeClient(sso_intent);
		if (errorCode != ERROR_CODE_SUCCESS) {
			// A launch failure is reported synchronously, before authorize returns, with the error
			// code from tryNativeClient.
			mAuthListener.onAuthException(new QiubaiException(errorCode, "启动SSO客户端失败"));
		}
	}

	private int tryNativeClient(Intent sso_intent) {
		// Setting package and class makes the intent explicit, so only that exact activity can
		// resolve.
		sso_intent.setClassName(QB_PACKAGE_NAME, QB_SSO_AUTHORIZE_ACTIVITY_NAME);
		
		int errorCode = ERROR_CODE_SUCCESS;
		
		// Returns false both when no activity resolves and when no signature matches, so both
		// cases give ERROR_CODE_SIGNATURE_ERROR and nothing is launched.
		if (!validateAppSignatureForIntent(mActivity, sso_intent,
				QB_APP_SIGNATURE)) {
			errorCode = ERROR_CODE_SIGNATURE_ERROR;
		} else {
			SsoLogger.d(LOG_TAG, "start qiubai client sso.");
			// Gives ERROR_CODE_SUCCESS or ERROR_CODE_ACTIVITY_NOT_FOUND.
			errorCode = startActivity(sso_intent);
			SsoLogger.d(LOG_TAG, "qiubai client sso succeed:" + errorCode);
		}
		return errorCode;
	}

	/**
	 * 授权完成，回调参数；
	 * 
	 * @param requestCode
	 *            当初启动授权的activity时发过去的requestCode
	 * @param resultCode
	 *            授权activity返回的resultCode
	 * @param data
	 *            授权activity返回的结果；
	 *            
	 * @return 表示回调是否处理，true表示已处理，false表示未处理。
	 */
	public boolean onActivityResult(int requestCode, int resultCode,
			Intent data) {
		SsoLogger.d("on activity result:" + requestCode);
		SsoLogger.d("on activity result:" + resultCode);
		
		// Only results carrying mRequestCode are consumed; any other code returns false so the
		// caller can route it elsewhere.
		if (requestCode == mRequestCode) {
			//如果是调用SSO授权抛出的回调
			if (resultCode == Activity.RESULT_OK) {
				//取到回传的json串参数
				String jsonResp = data.getStringExtra("json_resp");
				try {
					// The JSONObject constructor throws on null or malformed text; that lands in
					// the catch below.
					JSONObject json_resp = new JSONObject(jsonResp);
					
					mAuthListener.onComplete(json_resp);
					
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception here, including one thrown by onComplete itself, is reported
					// as ERROR_CODE_PARSE_JSON_ERROR with the exception text.
					mAuthListener.onAuthException(new QiubaiException(
							ERROR_CODE_PARSE_JSON_ERROR, e.toString()));
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				mAuthListener.onCancel();
			}
			
			// A result code other than OK or CANCELED still counts as handled but notifies no
			// listener.
			return true;
		}
		return false;
	}

	public boolean isSupportSSO() {
		return isQbAppSupportSSO(mActivity, QB_PACKAGE_NAME,QB_SUPPORT_SSO_VERSION);
	}
	
	private boolean isQbAppSupportSSO(Activity activity, String packageName, int version) {
		PackageInfo packageInfo = getPacageInfo(activity, packageName);
		if (packageInfo == null) {
			SsoLogger.d("获取糗百安装包信息为空");
			return false;
		} else if (packageInfo.versionCode >= version) {
			return true;
		}
		return false;
	}
	
	private PackageInfo getPacageInfo(Activity activity, String packageName) {
		PackageInfo packageInfo= null;
		try {
			// GET_SIGNATURES fills PackageInfo.signatures, which validateAppSignatureForIntent
			// reads; a missing package gives null.
			packageInfo = activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			Log.w("SSO", "obtain package info exception:" + e.getMessage());
		}
		return packageInfo;
	}
	
	private boolean validateAppSignatureForIntent(Activity activity,
			Intent intent, String expectedSignatureString) {
		ResolveInfo resolveInfo = activity.getPackageManager().resolveActivity(intent, 0);
		
		if (resolveInfo == null) {
			SsoLogger.d(LOG_TAG, "className:" + intent.getComponent().getClassName());
			SsoLogger.d(LOG_TAG, "resolveInfo is null!");
			return false;
		}
		
		// The package is taken from the resolved activity, so the signature checked belongs to
		// whatever actually answers the intent.
		String packageName = resolveInfo.activityInfo.packageName;

		PackageInfo packageInfo = getPacageInfo(activity, packageName);
		Signature[] signatures = packageInfo.signatures;
		for (Signature signature : signatures) {
			// toCharsString gives the signature bytes as hex text; an exact match on any one of
			// the package's signatures is enough.
			String signString = signature.toCharsString();
			if (signString.equals(expectedSignatureString)) {
				return true;
			}
		}
		return false;
	}
	
	private int startActivity(Intent intent) {
		try {
			// Any exception from the launch, such as ActivityNotFoundException, becomes
			// ERROR_CODE_ACTIVITY_NOT_FOUND.
			mActivity.startActivityForResult(intent, mRequestCode);
		} catch (Exception e) {
			e.printStackTrace();
			SsoLogger.d(LOG_TAG, "start activity " + intent.getComponent().getClassName() + " error " + e.getMessage());
			return ERROR_CODE_ACTIVITY_NOT_FOUND;
		}
		
		return ERROR_CODE_SUCCESS;
	}

}
