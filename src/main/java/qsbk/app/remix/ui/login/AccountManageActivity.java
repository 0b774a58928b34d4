/*
 * Lists the saved logins from LoginData in a RecyclerView backed by AccountManageAdapter, lets the
 * user add an account through the login dialog, toggle edit mode, and switch the active account.
 * After initData, loginDataList is the same list object the adapter holds, so every refresh clears
 * and refills it in place instead of assigning a new list. A switch posts to ACCOUNT_SWITCH; on
 * success it rewrites AccountManager state and tokens, then reloads the list. A force-logout
 * broadcast removes the current account's entry. onResume reloads the list and closes the screen
 * once nobody is logged in.
 */
package qsbk.app.remix.ui.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.r0adkll.slidr.Slidr;
import com.tencent.bugly.Bugly;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.model.User;
import qsbk.app.core.model.LoginData;
import qsbk.app.core.model.FeedList;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.GameConfigManager;
import qsbk.app.core.utils.DeviceUtils;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppHelper;
import qsbk.app.remix.ui.DialogToLoginActivity;
import qsbk.app.remix.ui.adapter.AccountManageAdapter;

/**
 * 账号管理activity
 * <p>
 */

public class AccountManageActivity extends BaseActivity implements View.OnClickListener {
    private RecyclerView mRecyclerView;
    private TextView tvAddAccount;
    private TextView tvEdit;
    private List<LoginData> loginDataList = new ArrayList<>();
    private AccountManageAdapter adapter;
    private User mUser;

    /**
     * Handles "qsbk.app.FORCE_LOGOUT" by building a LoginData from the mUser snapshot taken in
     * initData plus the current token, then deleting it from storage and from the shown list; the
     * list removal matches entries through LoginData.equals.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LoginData ld = new LoginData(mUser,AccountManager.getInstance().getToken(),0);
            LoginData.deleteLoginData(ld);
            loginDataList.remove(ld);
            if(adapter!=null){
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }
    /**
     * Called from onCreate right after super.onCreate; the transparent window background together
     * with Slidr lets the user swipe the activity away.
     */
    protected void init(){
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        Slidr.attach(this, AppHelper.getSlidrConfig());
    }

    @Override
    protected boolean isNeedSystemBarTintEnable() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_account_manage;
    }

    @Override
    protected void initView() {
        setUp();
        setTitle(getResources().getString(R.string.account_manage));
        mRecyclerView = (RecyclerView) $(R.id.recyclerview);
        tvAddAccount = (TextView) $(R.id.tv_add_account);
        tvEdit = (TextView) $(R.id.tv_edit);
    }


    @Override
    protected void initData() {
        // When nothing is stored, loginDataList stays the initial empty ArrayList; otherwise the
        // field now points at feedList.feeds, and that exact list is handed to the adapter below.
        FeedList feedList = LoginData.getLoginDataList();
        if(feedList!=null){
            loginDataList = feedList.feeds;
        }
        adapter = new AccountManageAdapter(this,loginDataList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setHasFixedSize(true);

        tvAddAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.toLogin(AccountManageActivity.this,REQUEST_CODE_TO_LOGIN_DIALOG);
            }
        });
        // The label is chosen from the state before the flip: when not editing it shows the done
        // text and editing becomes true; a second press restores user_edit and turns editing off.
        tvEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(adapter!=null){
                    if(!adapter.getEditing()){
                        tvEdit.setText(R.string.crop__done);
                    }else{
                        tvEdit.setText(R.string.user_edit);
                    }
                    adapter.setEditing(!adapter.getEditing());
                    adapter.notifyDataSetChanged();
                }
            }
        });
        // mUser is read once here, so the force-logout receiver always works on this snapshot,
        // even after a later switch; the registration lasts until onDestroy unregisters it.
        mUser = AccountManager.getInstance().getUser();
        IntentFilter filter = new IntentFilter();
        filter.addAction("qsbk.app.FORCE_LOGOUT");
        registerReceiver(mBroadcastReceiver, filter);
    }

    /**
     * Convenience overload where a failed switch never logs the user out.
     */
    public void switchAccount(final LoginData loginData){
        switchAccount(loginData,false);
    }

    /**
     * The saving dialog is shown only if the activity is not finishing, and onFinished hides it
     * after either outcome; when logout is true, onFailed also logs out of AccountManager.
     */
    public void switchAccount(final LoginData loginData,final boolean logout){
        if (!isFinishing()) {
            showSavingDialog(R.string.account_switching);
        }
        HttpClient.getInstance().post(ApiUrls.ACCOUNT_SWITCH, new RequestCallback() {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> header = new HashMap<>();
                header.put("Source", "android_" + DeviceUtils.getSystemVersion());
                return header;
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> param = new HashMap<>();
                param.put("ntoken", loginData.token);
                param.put("nsource",loginData.user.getOrigin()+"");
                param.put("nsource_id",loginData.user.getOriginId()+"");
                param.put("npush_name", PreferenceUtils.instance().getString("pushName",""));
                param.put("npush_token",PreferenceUtils.instance().getString("pushToken",""));
                String pre_uid = PreferenceUtils.instance().getString("last_login_uid","");
                if(!TextUtils.isEmpty(pre_uid)){
                    param.put("pre",PreferenceUtils.instance().getString("last_login_uid",""));
                }
                return param;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                ToastUtils.Long(R.string.account_switch_success);

                // renew_token belongs to the outgoing user, so it must be saved before
                // clearAccount and setUser replace the current user; nrenew_token, when present,
                // replaces the target's saved token, otherwise its stored token is reused.
                String nremew_token = response.getSimpleDataStr("nrenew_token");
                String renew_token = response.getSimpleDataStr("renew_token");
                if(renew_token != null && !renew_token.isEmpty()){
                    LoginData.updateToken(AccountManager.getInstance().getUser(),renew_token);
                }
                AccountManager.getInstance().clearAccount(false);
                AccountManager.getInstance().setUser(loginData.user);

                //清楚预加载配置数据
                GameConfigManager.instance().deleteConfigAndUpdate();
                if(nremew_token != null && !nremew_token.isEmpty()){
                    AccountManager.getInstance().setToken(nremew_token);
                    LoginData.updateToken(loginData.user, nremew_token);
                }else{
                    AccountManager.getInstance().setToken(loginData.token);
                }
                // The platform id saved here is sent as "pre" on the next switch.
                String pre_uid = null;
                if(loginData.user!=null){
                    pre_uid = loginData.user.getPlatformId()+"";
                    PreferenceUtils.instance().putString("last_login_uid",pre_uid);
                }
                AccountManager.getInstance().setUserSig(response.getSimpleDataStr("usersig"));
                // Refilled in place, not reassigned, so the adapter sees the tokens just updated
                // by LoginData.updateToken.
                loginDataList.clear();
                FeedList feedList = LoginData.getLoginDataList();
                if(feedList!=null&&feedList.feeds!=null){
                    loginDataList.addAll(feedList.feeds);
                }
                adapter.notifyDataSetChanged();
                // loginData.type picks the default share platform: type 1 stores 2, type 2 stores
                // 3, type 3 stores 5; any other type leaves the preference unchanged.
                switch (loginData.type){
                    case 1:
                        PreferenceUtils.instance().putInt("live_push_default_share_platform", 2);
                        break;
                    case 2:
                        PreferenceUtils.instance().putInt("live_push_default_share_platform", 3);
                        break;
                    case 3:
                        PreferenceUtils.instance().putInt("live_push_default_share_platform", 5);
                        break;
                }

                // Runs after setUser, so crash reports carry the id of the account just switched
                // to.
                Bugly.setUserId(getApplicationContext(), ""+AppServices.getInstance().getUserInfoProvider().getUserId());

            }

            @Override
            public void onFinished() {
                hideSavingDialog();
            }

            @Override
            public void onFailed(int code, String errorMsg) {
                // Only code -407 removes the saved login from storage and the list and opens the
                // login dialog; every failure code still refreshes the adapter and shows the
                // server message.
                if(code == -407){
                    LoginData.deleteLoginData(loginData);
                    loginDataList.remove(loginData);
                    toLoginDialog(errorMsg);
                }
                if(adapter!=null){
                    adapter.notifyDataSetChanged();
                }
                showSnackbar(errorMsg);
                if(logout){
                    AccountManager.getInstance().logout();
                }
            }
        },"Third_Part_Login",true);
    }

    /**
     * The dialog starts only while the app is in the foreground, and its result comes back to
     * onActivityResult under REQUEST_CODE_TO_LOGIN_DIALOG.
     */
    private void toLoginDialog(String message){
        if (!AppHelper.isBackground(AppServices.getInstance().getAppContext())) {
            Context context = AppServices.getInstance().getAppContext();
            Intent toDialog = new Intent(context, DialogToLoginActivity.class);
            toDialog.putExtra("message", message);
            toDialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityForResult(toDialog,REQUEST_CODE_TO_LOGIN_DIALOG);
        }
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Reloads accounts so ones added through the login dialog appear, and finishes when the user
     * provider reports no login, for example after a forced logout.
     */
    @Override
    protected void onResume() {
        super.onResume();
        hideSavingDialog();
        refreshAccountList();
        if(!AppServices.getInstance().getUserInfoProvider().isLogin()){
            finish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    private static final int REQUEST_CODE_TO_LOGIN_DIALOG = 1001;
    private static final int REQUEST_CODE_INFO_COMPLETE = 1000;
    /**
     * An OK result from the login dialog reloads the list; any other result closes the screen only
     * when the list is empty, e.g. a cancelled first login.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_CODE_TO_LOGIN_DIALOG && resultCode == RESULT_OK){
            refreshAccountList();
        }else if(requestCode == REQUEST_CODE_TO_LOGIN_DIALOG){
            if(loginDataList.size() == 0){
                finish();
            }
        }else if(requestCode == REQUEST_CODE_TO_LOGIN_DIALOG){
            finish();
        }
    }

    /**
     * Reads the LoginData.KEY JSON preference directly with Gson; a missing value yields null,
     * leaving the list empty. It also leaves edit mode and restores the edit label.
     */
    private void refreshAccountList(){
        FeedList feedList = new Gson().fromJson(PreferenceUtils.instance().getString(LoginData.KEY, null), FeedList.class);
        List<LoginData> datas = null;
        if(feedList!=null){
            datas = feedList.feeds;
        }
        loginDataList.clear();
        if(datas!=null){
            loginDataList.addAll(datas);
        }
        if(adapter!=null){
            adapter.setEditing(false);
            tvEdit.setText(R.string.user_edit);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Pairs with the registration in initData; the receiver is always registered by then.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
    }
}
