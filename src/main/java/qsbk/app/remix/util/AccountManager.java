/*
 * Holds the signed-in account in memory and mirrors each change to PreferenceUtils, so the account
 * survives restarts. One lazily created instance loads the user JSON, token, balance, certificate
 * and userSig from preferences, and each setter updates the field and the stored value together.
 * isLogin needs both a non-empty token and a user with a positive origin id. clearAccount resets
 * all of these and also wipes related caches and counters, and logout removes the saved LoginData
 * before clearing.
 */
package qsbk.app.remix.util;

import android.text.TextUtils;

import qsbk.app.core.model.LoginData;
import qsbk.app.core.model.User;
import qsbk.app.core.utils.GameConfigManager;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.remix.AppController;

public class AccountManager {
    /**
     * Created on the first getInstance call; no locking guards that null check.
     */
    private static AccountManager mInstance = null;
    private User mUser;
    private String token;
    private long balance;
    private long certificate;
    private String userSig;

    private AccountManager(){
        mUser = parseDataToUser();
        token = PreferenceUtils.instance().getString("token", "");
        balance = PreferenceUtils.instance().getLong("balance", -1L);
        certificate = PreferenceUtils.instance().getLong("certificate", -1L);
        userSig = PreferenceUtils.instance().getString("userSig", "");
    }

    /**
     * Returns null when no user JSON is stored or the stored text is empty.
     */
    private User parseDataToUser(){
        String userInfo = PreferenceUtils.instance().getString("user", null);
        User user = null;
        if(!TextUtils.isEmpty(userInfo)){
            user = AppController.fromJson(userInfo, User.class);
        }
        return user;
    }

    public static AccountManager getInstance(){
        if(mInstance == null){
            mInstance = new AccountManager();
        }

        return mInstance;
    }

    /**
     * Re-reads preferences while the cached user is null, so a user stored after construction is
     * still found.
     */
    public User getUser(){
        if(mUser == null){
            mUser = parseDataToUser();
        }
        return mUser;
    }

    /**
     * The stored default is -1, so a balance that was never set reads as 0; any negative value
     * also clamps to 0.
     */
    public long getBalance(){
        return balance > 0 ? balance : 0;
    }

    public void setBalance(long molecule){
        this.balance = molecule;
        PreferenceUtils.instance().putLong("balance", molecule);
    }

    public long getCertificate(){
        return certificate > 0 ? certificate : 0;
    }

    public void setCertificate(long cer){
        this.certificate = cer;
        PreferenceUtils.instance().putLong("certificate", cer);
    }

    /**
     * Reads the field directly rather than through getUser, so it returns 0 while mUser is null.
     */
    public long getUserId(){
        if(mUser != null){
            return mUser.getOriginId();
        }

        return 0;
    }

    public void setUser(User user){
        // The new user keeps the old user's id, platform_id, origin and origin_id, so saving a
        // fetched profile cannot change which account is signed in; the copy is skipped when
        // either user is null.
        User old = getUser();
        if(old != null && user != null) {
            user.id = old.id;
            user.platform_id = old.platform_id;
            user.origin = old.origin;
            user.origin_id = old.origin_id;
        }
        mUser = user;
        String userInfo = null;
        if(user != null){
            userInfo = AppController.toJson(user);
        }
        PreferenceUtils.instance().putString("user", userInfo);
    }

    public boolean isLogin(){
         return !TextUtils.isEmpty(token) && getUserId() > 0;
    }

    public void setToken(String token){
        this.token = token;
        PreferenceUtils.instance().putString("token", token);
    }

    public String getToken(){
        return token;
    }

    public void setUserSig(String sig){
        this.userSig = sig;
        PreferenceUtils.instance().putString("userSig", sig);
    }

    public String getUserSig(){
        return userSig;
    }

    public void clearAccount(){
        clearAccount(true);
    }

    /**
     * Passing false keeps the game config; the no-argument overload passes true.
     */
    public void clearAccount(boolean removeConfig){
        Logger.d("push", "clear account and push data");
        setUser(null);
        setToken(null);
        setBalance(0L);
        setUserSig(null);
        setCertificate(0);
        PreferenceUtils.instance().putString("pushUserBind", "");
        AppController.getInstance().saveToACache("user_video_cache", "");

        AppController.getInstance().saveToACache("message", "");
        //清除关注页缓存
        AppController.getInstance().saveToACache("follow_video_cache", "");

        NotificationHelper.instance().cancelAllNotification();

        PreferenceUtils.instance().putLong("follow_video_newest_id", 0L);
        PreferenceUtils.instance().putInt("follow_video_unread", 0);
        PreferenceUtils.instance().putInt("live_push_default_share_platform", -1);
        if (removeConfig) {
            GameConfigManager.instance().deleteConfigAndUpdate();
        }
    }

    public void logout(){
        // Built from the current user and token before clearAccount nulls them; swapping the two
        // calls would pass a null user and token.
        LoginData.deleteLoginData(new LoginData(AccountManager.getInstance().getUser(), AccountManager.getInstance().getToken(), 0));
        clearAccount();
    }
}
