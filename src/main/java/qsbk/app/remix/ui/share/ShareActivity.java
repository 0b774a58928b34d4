/*
 * Shows a grid of share targets for a video passed in through the launching intent and carries out
 * the chosen action, or, when the intent already names a target code, runs that action after a
 * short delay and closes without showing the grid. initData reads the intent, starts a thumbnail
 * fetch and a background refresh of the share data, then builds the item list, where each item
 * carries a result code that doShareItemClicked maps to a platform share, clipboard copy, save,
 * report, delete or inspection menu. Saving and the Meipai path share one flow: reuse an existing
 * saved copy, else watermark the local output file with VideoEditer, else let a VideoPlayer cache
 * the remote video and re-enter once caching reports 100. Share results come back through a
 * registered broadcast receiver, onNewIntent and the Meipai event handler.
 */
package qsbk.app.remix.ui.share;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.google.gson.reflect.TypeToken;
import com.meitu.meipaimv.sdk.modelbase.BaseResponse;
import com.meitu.meipaimv.sdk.modelmsg.MeipaiMessage;
import com.meitu.meipaimv.sdk.modelmsg.MeipaiSendMessageRequest;
import com.meitu.meipaimv.sdk.modelmsg.MeipaiVideoObject;
import com.meitu.meipaimv.sdk.openapi.IErrrorCallback;
import com.meitu.meipaimv.sdk.openapi.IMeipaiAPIEventHandler;
import com.meitu.meipaimv.sdk.openapi.MeipaiAPIFactory;
import com.meitu.meipaimv.sdk.openapi.MeipaiApiImpl;
import com.qiushibaike.statsdk.StatsAgent;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrPosition;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.adapter.ShareAdapter;
import qsbk.app.core.model.CommonVideo;
import qsbk.app.core.model.Share;
import qsbk.app.core.model.ShareItem;
import qsbk.app.core.model.User;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.core.utils.FileUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.PackageUtils;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.widget.DialogFragment;
import qsbk.app.core.widget.DialogBuilder;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.LinkItem;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.base.BaseShareActivity;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppHelper;
import qsbk.app.remix.util.FileNameUtils;
import qsbk.app.remix.util.MediaPathUtils;
import qsbk.app.remix.util.StoragePaths;
import qsbk.app.ye.videotools.player.VideoPlayer;
import qsbk.app.ye.videotools.utils.ThumbNail;
import qsbk.app.ye.videotools.utils.VideoEditer;

/**
 * Relies on the base class for mVideo, mFrom, mShare, mShareItems, mHandler, thumbBitmap and the
 * platform share calls; this class decides which targets appear and how each result code is
 * handled.
 */
public class ShareActivity extends BaseShareActivity implements View.OnClickListener, ShareAdapter.ShareItemListener{
    private static final String TAG = ShareActivity.class.getSimpleName();
    
    /**
     * Broadcast action this activity listens on; the broadcast's "share_result" extra is read by
     * mWechatReceiver.
     */
    public static final String WX_STATE = "remix_share";
    
    private ShareAdapter mAdapter;
    private MeipaiApiImpl mMeipaiAPI;
    
    private RelativeLayout mDynamicAdjustPositionContain;
    private GridView mGridView;
    
    /**
     * Result code of a share target taken from the "sns" extra; 0 or less means the grid is shown
     * and the user picks.
     */
    private int mSelectedShareItem;
    
    /**
     * Local video file from the "path" extra; it is the thumbnail source and the watermark source,
     * and its file name names the saved copy under the save root.
     */
    private String mVideoOutPath;
    
    /**
     * Frame extractor created lazily for mVideoOutPath and released right after the first
     * thumbnail is taken from it.
     */
    private ThumbNail mThumbnail;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Lets the user dismiss the sheet by sliding it from the top, with no dimming scrim behind
        // it.
        Slidr.attach(this, AppHelper.getSlidrConfigBuilder().position(SlidrPosition.TOP).sensitivity(1f).scrimColor(Color.TRANSPARENT).build());
        
        // Paired with unregisterReceiver in onDestroy, so results arrive only while this activity
        // exists.
        registerReceiver(mWechatReceiver, new IntentFilter(WX_STATE));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_share;
    }

    @Override
    protected void initView() {
        mDynamicAdjustPositionContain = (RelativeLayout) findViewById(R.id.dynamic_adjust_position_contain);
        mGridView = (GridView) findViewById(R.id.live_grid);
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            // The "article" extra must hold a CommonVideo; without it the launch is handled as a
            // Meipai callback below.
            mVideo = (CommonVideo) intent.getSerializableExtra("article");
            mFrom = intent.getStringExtra("from");
            //分享平台
            mSelectedShareItem = intent.getIntExtra("sns", 0);
            mVideoOutPath = intent.getStringExtra("path");
        }
        // Only a video that carries share data gets the sheet; any other launch is passed to the
        // Meipai API and the activity closes at once.
        if (mVideo != null && mVideo.share != null) {
            mShare = mVideo.share;
            //获取缩略图
            getShareThumbBitmapIfNull();
            //获取分享接口，更新mShare
            getShareDataAsync();
            // Example: "sns" = 2 skips the grid, and 500 ms later the WeChat timeline share (case
            // 2) runs and the activity finishes.
            if (mSelectedShareItem <= 0) {
                buildShareItems();
                mAdapter = new ShareAdapter(this, mShareItems, true, this);
                mGridView.setAdapter(mAdapter);

                // 从发布页进入
                if (!TextUtils.isEmpty(mFrom) && "publish".equals(mFrom)) {
                    findViewById(R.id.ll_publish_success).setVisibility(View.VISIBLE);
                    // Disabling the container keeps the tap-outside listener set below from
                    // performing its click, so in this mode the close icon is the way out.
                    findViewById(R.id.container).setEnabled(false);
                    findViewById(R.id.container).setBackgroundColor(getResources().getColor(R.color.black_20_percent_transparent));
                    findViewById(R.id.layout_close).setVisibility(View.VISIBLE);
                    findViewById(R.id.tv_share_to).setVisibility(View.GONE);
                    findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                    // Margins are zeroed because the title above the grid is hidden in this
                    // layout.
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mGridView.getLayoutParams();
                    layoutParams.topMargin = 0;
                    layoutParams.bottomMargin = 0;
                    mGridView.setLayoutParams(layoutParams);
                }

                // Tapping the area around the grid closes the sheet in the normal mode.
                findViewById(R.id.container).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            } else {
                // The grid is hidden since the preselected action runs without user choice; the
                // activity finishes right after calling it, whatever that action started.
                mDynamicAdjustPositionContain.setVisibility(View.INVISIBLE);
                mHandler.postDelayed(new Runnable() {
                    @Override public void run() {
                        doShareItemClicked(mSelectedShareItem);
                        finish();
                    }
                }, 500);
            }
        } else {
            //处理美拍分享回调
            if (mMeipaiAPI == null) {
                // Created lazily here, in shareToMeipai and in encodeVideo; handleIntent passes
                // the launch intent's response to mMeipaiAPIEventHandler.
                mMeipaiAPI = MeipaiAPIFactory.createMeipaiApi(getActivity(), "YOUR_MEIPAI_APP_KEY", true);
            }
            mMeipaiAPI.handleIntent(intent, mMeipaiAPIEventHandler);
            finish();
        }
    }
    
    
    /**
     * Skipped for the "web" source and when both room_id and id are 0; live videos send room_id as
     * rv_id, others send id. A null "share" in the response leaves mShare as copied from the video
     * in initData.
     */
    private void getShareDataAsync() {
        if (!"web".equals(mFrom) && mVideo != null && (mVideo.room_id != 0 || mVideo.id != 0)) {
            HttpClient.getInstance().get(ApiUrls.GET_SHARE, new RequestCallback() {
                @Override public Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("source", "" + AppServices.getInstance().getUserInfoProvider().getUserOrigin());
                    params.put("source_id", "" + AppServices.getInstance().getUserInfoProvider().getUserId());
                    params.put("s_type", mFrom);
                    params.put("rv_id", Long.toString(mVideo.isLiveVideo() ? mVideo.room_id : mVideo.id));
                    return params;
                }

                @Override public void onSuccess(ApiResponse response) {
                    Share share = response.getResponse("share", new TypeToken<Share>() {
                    });
                    if (share != null) {
                        mShare = share;
                    }
                }

            }, "getShare", true);
        }
    }
    
    /**
     * Posting to mHandler runs the fetch after the current work on that handler; called from
     * initData and again from onRestart.
     */
    private void getShareThumbBitmapIfNull() {
        mHandler.post(new Runnable() {

            @Override public void run() {
                getShareBitmapFromUrl(getSharePicUrl());
            }

        });
    }
    
    /**
     * Acts only when there is no usable bitmap; it first tries a frame from the local output file,
     * then always defers to the base implementation with the picture URL.
     */
    @Override
    protected void getShareBitmapFromUrl(String picUrl) {
        if (thumbBitmap == null || thumbBitmap.isRecycled()) {
            if (!TextUtils.isEmpty(mVideoOutPath) && new File(mVideoOutPath).exists()) {
                thumbBitmap = getBitmapFromVideoOutPath();
                // The extractor is freed as soon as a frame has been taken, so a later call
                // creates a fresh one.
                if (mThumbnail != null) {
                    mThumbnail.release();
                    mThumbnail = null;
                }
            }
            Logger.d("ShareActivity", "get bitmap from localVideo:" + (thumbBitmap != null));
            super.getShareBitmapFromUrl(picUrl);
        }
    }
    
    /**
     * Extracts the cover frame at a quarter of screen size, e.g. a 1080x1920 screen gives 270x480;
     * it returns null when the video is not a Video, the extractor can't be created, or memory
     * runs out.
     */
    private Bitmap getBitmapFromVideoOutPath() {
        Bitmap bitmap = null;
        try {
            if (mThumbnail == null) {
                int width = DisplayUtils.getScreenWidth() / 4;
                int height = DisplayUtils.getScreenHeight() / 4;
                mThumbnail = ThumbNail.create(mVideoOutPath, width, height, 0);
            }
            if (mThumbnail != null && mVideo instanceof Video) {
                // coverTime is cast to int and passed as the frame position to getFrameAt.
                int time = (int) (mVideo != null ? ((Video) mVideo).coverTime : 0);
                bitmap = mThumbnail.getFrameAt(time);
            }
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
            System.gc();
        }
        return bitmap;
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws when the receiver is not registered; any such error is ignored
        // so super.onDestroy still runs.
        try {
            unregisterReceiver(mWechatReceiver);
        } catch (Throwable ignore) {
            
        }
        super.onDestroy();
    }
    
    /**
     * Share text is the video's own content field.
     */
    protected String getShareContent() {
        return mVideo.content;
    }
    
    /**
     * Item order here is the grid order, and the third ShareItem argument is the result code that
     * doShareItemClicked switches on.
     */
    protected void buildShareItems() {
        mShareItems = new ArrayList<>();
        // Meipai is offered only in the Remix package and only for an empty, "video" or "publish"
        // source.
        if (PackageUtils.isPackageRemix(this)) {
            if (TextUtils.isEmpty(mFrom) || "video".equals(mFrom) || "publish".equals(mFrom)) {
                mShareItems.add(new ShareItem(getShareitemMeiPai(), getString(R.string.share_meipai), 10));
            }
        }
        mShareItems.add(new ShareItem(getShareItemWechatTimeline(), getString(R.string.share_friend_circle), 2));
        mShareItems.add(new ShareItem(getShareItemWechat(), getString(R.string.share_wechat_friend), 1));
        mShareItems.add(new ShareItem(getShareItemQQ(), getString(R.string.share_qq_friend), 4));
        mShareItems.add(new ShareItem(getShareItemQzone(), getString(R.string.share_qq_zone), 5));
        mShareItems.add(new ShareItem(getShareItemSina(), getString(R.string.share_sina_weibo), 3));
        mShareItems.add(new ShareItem(getShareItemCopy(), getString(R.string.share_copy_link), 6));
        mShareItems.add(new ShareItem(getShareItemMore(), getString(R.string.share_more), 9));
        // Save, delete or report, inspection and code 13 appear only for the "video" source.
        if (!TextUtils.isEmpty(mFrom) && mFrom.equals("video")) {
            mShareItems.add(new ShareItem(getShareItemDownLoad(), getString(R.string.share_save), 12));
            // An own video gets delete (code 8); anyone else's, or a video without author, gets
            // report (code 7).
            if (mVideo != null && mVideo.author != null && mVideo.author.isMe()) {
                mShareItems.add(new ShareItem(getShareItemDelete(), getString(R.string.share_delete_works), 8));
            } else {
                mShareItems.add(new ShareItem(getshareItemReport(), getString(R.string.share_report), 7));
            }
            // The inspection entry appears only when the "inspect_mode" preference reads
            // "inspect_on".
            if (PreferenceUtils.instance().getString("inspect_mode", "inspect_off").equals("inspect_on")) {
                mShareItems.add(new ShareItem(getShareItemSuperAdmin(), getString(R.string.share_superadmin), 11));
            }
            if (PreferenceUtils.instance().getBoolean("share_qiuvideo", false)) {
                // Code 13 reuses the copy icon but launches the external share action in
                // shareToQiuVideo.
                mShareItems.add(new ShareItem(getShareItemCopy(), "糗视频", 13));
            }
        }
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    /**
     * Inspection starts by loading the list of available actions from the server.
     */
    private void doSuperadmin() {
        showSuperActionDialog();
    }

    /**
     * The menu is built only when the response has err 0 and a non-empty "data" list.
     */
    private void showSuperActionDialog() {
        String url = ApiUrls.INSPECT_LIST;
        HttpClient.getInstance().get(url, new RequestCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                int err = response.getSimpleDataInt("err");
                if (err == 0) {
                    final List<LinkItem> list = response.getListResponse("data", new TypeToken<List<LinkItem>>() {
                    });
                    if (list != null && list.size() > 0) {
                        buildInspectMenu(list);
                    }
                }
            }
        });
    }

    /**
     * Each LinkItem's title becomes a dialog entry; choosing one posts to the API domain plus that
     * item's relative url with pic_id set to the video id.
     */
    private void buildInspectMenu(final List<LinkItem> list) {

        // The dialog would need a live window, so nothing is shown once the activity is finishing.
        if (this == null || isFinishing()) {
            return;
        }

        CharSequence[] items = new CharSequence[list.size()];
        for (int i = 0; i < list.size(); i++) {
            items[i] = list.get(i).title;
        }

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.share_superadmin_action))
                .setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, final int which) {

                        String url = ApiUrls.getApiDomain() + list.get(which).url;
                        HttpClient.getInstance().post(url, new RequestCallback() {
                            @Override
                            public Map<String, String> getParams() {
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("pic_id", Long.toString(mVideo.id));
                                return params;
                            }

                            @Override
                            public void onSuccess(ApiResponse response) {
                                int err = response.getSimpleDataInt("err");
                                if (err == 0) {
                                    ToastUtils.Short(getString(R.string.share_action_success));
                                } else {
                                    // Failures show the numeric error code followed by the
                                    // server's message, and the activity finishes either way.
                                    ToastUtils.Short(err + response.getSimpleDataStr("err_msg"));
                                }
                                finish();
                            }
                        });
                    }
                }).show();
    }
    
    /**
     * The static getters return drawable ids for the grid icons used by buildShareItems.
     */
    public static int getShareItemMore() {
        return R.drawable.share_item_more;
    }

    public static int getShareItemWechatTimeline() {
        return R.drawable.ic_share_wechat_timeline;
    }

    public static int getShareItemWechat() {
        return R.drawable.ic_share_wechat;
    }

    public static int getShareItemQQ() {
        return R.drawable.ic_share_qq;
    }

    public static int getShareItemSina() {
        return R.drawable.ic_share_sina_weibo;
    }

    public static int getShareitemMeiPai() {
        return R.drawable.share_item_meipai;
    }

    public static int getShareItemQzone() {
        return R.drawable.ic_share_qzone;
    }

    public static int getShareItemCopy() {
        return R.drawable.share_item_copy;
    }

    public static int getShareItemDownLoad() {
        return R.drawable.share_item_download;
    }

    public static int getShareItemDelete() {
        return R.drawable.share_item_delete;
    }

    public static int getshareItemReport() {
        return R.drawable.share_item_report;
    }

    public static int getShareItemSuperAdmin() {
        return R.drawable.share_inspect;
    }

    /**
     * Maps the tapped grid position to its item's result code; e.g. in the Remix package with
     * source "video", position 0 is Meipai (10).
     */
    @Override
    public void onShareItemClicked(int position) {
        ShareItem shareItem = mShareItems.get(position);
        int resultCode = shareItem.resultCode;
        doShareItemClicked(resultCode);
    }

    /**
     * Public so the delayed runnable in initData can run a preselected code; unknown codes do
     * nothing.
     */
    public void doShareItemClicked(int resultCode) {
        switch (resultCode) {
            case 1: {
                shareToWechat();
                break;
            }
            case 2: {
                shareToWechatTimeline();
                break;
            }
            case 3: {
                shareToSina();
                break;
            }
            case 4: {
                shareToQQ();
                break;
            }
            case 5: {
                shareToQzone();
                break;
            }
            case 6: {
                shareToCopy();
                break;
            }
            case 7: {
                reportOrDelete();
                break;
            }
            // Codes 7 and 8 both go to reportOrDelete, which picks report or delete from the
            // author, not from the code.
            case 8: {
                reportOrDelete();
                break;
            }
            case 9: {
                shareToMore();
                break;
            }
            case 10: {
                // After publishing, the freshly produced output file is shared as is; other
                // sources go through encodeVideo to get a watermarked copy.
                if (!TextUtils.isEmpty(mFrom) && mFrom.equals("publish")) {
                    shareToMeipai(mVideoOutPath);
                } else {
                    encodeVideo();
                }
                break;
            }
            case 11: {
                doSuperadmin();
                break;
            }
            case 12: {
                shareToSave();
                break;
            }
            case 13: {
                shareToQiuVideo();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Hands the video, serialized to JSON, to whatever app handles this action; NEW_TASK lets it
     * start outside this task.
     */
    private void shareToQiuVideo() {
        Intent intent = new Intent();
        intent.setAction("qsbk.app.qiuvideo.sdk.ACTION_SHARE");
        intent.putExtra("video", AppController.toJson(mVideo));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * 分享到更多
     */
    private void shareToMore() {
        // Sends the share text as plain text through the system chooser, then passes "more" to
        // toSetShareType.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, getShareText("more"));
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_to)));
        toSetShareType("more");
    }

    private void shareToCopy() {
        // Copies the "copy" share text to the clipboard, confirms with a toast and closes the
        // sheet.
        ClipData data = ClipData.newPlainText("data", getShareText("copy"));
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboardManager.setPrimaryClip(data);
        ToastUtils.Short(R.string.share_copy_success);
        toSetShareType("copy");
        finish();
    }

    /**
     * Does nothing without a video or author; a logged-out user is sent to login instead of
     * reporting or deleting.
     */
    private void reportOrDelete() {
        if (mVideo == null || mVideo.author == null) {
            return;
        }
        if (!AccountManager.getInstance().isLogin()) {
            AppHelper.toLogin(this);
        } else {
            if (mVideo.author.isMe()) {
                toDeleteVideo();
            } else {
                toReportVideo();
            }
        }
    }

    /**
     * Needs Meipai installed and an existing file at videoPath; otherwise it offers the download
     * dialog or shows the save failure toast.
     */
    private void shareToMeipai(String videoPath) {
        if (mMeipaiAPI == null) {
            mMeipaiAPI = MeipaiAPIFactory.createMeipaiApi(getActivity(), "YOUR_MEIPAI_APP_KEY", true);
        }
        if (!mMeipaiAPI.isMeipaiAppInstalled()) {
            showInstallMeipaiDialog();
        } else if (!TextUtils.isEmpty(videoPath) && new File(videoPath).exists()) {
            // The activity's own intent is handed to the API before sending, so a response carried
            // by it reaches mMeipaiAPIEventHandler.
            mMeipaiAPI.handleIntent(getIntent(), mMeipaiAPIEventHandler);
            MeipaiMessage message = new MeipaiMessage();
            MeipaiVideoObject videoObject = new MeipaiVideoObject();
            videoObject.videoPath = videoPath;//视频路径
            message.setMediaObject(videoObject);
            MeipaiSendMessageRequest meipaiRequest = new MeipaiSendMessageRequest();
            meipaiRequest.setMessage(message);
            // The current time in milliseconds serves as the transaction id of this request.
            meipaiRequest.setTransaction(String.valueOf(System.currentTimeMillis()));//事务号
            meipaiRequest.setScene(0);
            mMeipaiAPI.setIErrorCallbackInterface(new IErrrorCallback() {
                @Override
                public void errorCall(String msg) {
                    ToastUtils.Short(getString(R.string.share_fail) + msg);
                }
            });
            mMeipaiAPI.sendRequest(getActivity(), meipaiRequest);
            toSetShareType("meipai");
        } else {
            ToastUtils.Long(getString(R.string.share_video_saved_fail));
        }
    }
    
    /**
     * Result code 0 counts as success and is reported through toStatShare; -2 is user cancel; -3
     * to -5 show the SDK's error text; other codes are silent.
     */
    private IMeipaiAPIEventHandler mMeipaiAPIEventHandler = new IMeipaiAPIEventHandler() {

        @Override
        public void onResponse(BaseResponse result) {
            int errorcode = result.errCode;
            switch (errorcode) {
                case 0:
                    //分享成功
                    ToastUtils.Short(getString(R.string.share_success));
                    toStatShare("success");
                    break;
                case -5:
                case -4:
                case -3:
                    ToastUtils.Short(getString(R.string.share_fail) + ": " + result.errStr);
                    break;
                case -2:
                    //分享被取消
                    ToastUtils.Short(getString(R.string.share_user_cancel));
                    break;
                default:
                    break;
            }
        }
    };
    
    /**
     * Each SDK gets the new intent only if its API object was already created in this activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        //美拍分享回调处理
        if (mMeipaiAPI != null) {
            mMeipaiAPI.handleIntent(intent, mMeipaiAPIEventHandler);
        }
        //微博回调处理
        if (mSinaWeiboShareAPI != null) {
            mSinaWeiboShareAPI.handleWeiboResponse(intent, this);
        }
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Rebuilds the thumbnail when coming back, since getShareBitmapFromUrl acts when the
        // bitmap is null or recycled.
        getShareThumbBitmapIfNull();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Clears any progress dialog left from save or share; for the "live" source, once a share
        // type has been set, returning here closes the sheet.
        hideSavingDialog();
        if (!TextUtils.isEmpty(mShareType) && "live".equals(mFrom)) {
            finish();
        }
    }
    
    /**
     * Returns the chosen platform to the caller under "share_platform" with RESULT_OK.
     */
    protected void toFinishSelf(String platform) {
        Intent intent = new Intent();
        intent.putExtra("share_platform", platform);
        setResult(RESULT_OK, intent);
        finish();
    }
    
    /**
     * 举报视频
     */
    public void toReportVideo() {
        // Offers two reasons with the first preselected; a finishing activity shows nothing.
        if (isFinishing()) {
            return;
        }
        String[] items = {getString(R.string.share_report_sex_violent), getString(R.string.share_report_fake_ad)};
        DialogBuilder builder = new DialogBuilder(R.style.SimpleDialog) {
            /**
             * Called when action is clicked
             *
             * @param fragment {@link DialogFragment} instance.
             */
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                // The selected index is shifted by one, so the first reason is reported as type 1
                // and the second as type 2.
                doReportVideo(getSelectedIndex() + 1);
                super.onPositiveActionClicked(fragment);
            }

            /**
             * Called when dialog is cancelled through back/home button or cancel action is clicked
             *
             * @param fragment {@link DialogFragment} instance.
             */
            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }
        };
        builder.items(items, 0)
                .message(getString(R.string.share_video) + ": " + mVideo.content)
                .positiveAction(getString(R.string.share_report))
                .negativeAction(getString(R.string.share_cancel));
        AppServices.showDialogFragment(this, builder);
    }

    private void doReportVideo(final int type) {
        // Report URL is formatted with the video id; the server gets the author's id, the
        // reporter's id and the reason type.
        String url = String.format(ApiUrls.REPORT_VIDOE, mVideo.id);
        HttpClient.getInstance().post(url, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("creator_id", Long.toString(mVideo.author.id));
                params.put("informer_id", Long.toString(AccountManager.getInstance().getUserId()));
                params.put("type", Integer.toString(type));
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                ToastUtils.Short(R.string.share_report_success);
            }

            @Override
            public void onFinished(){
                hideSavingDialog();
            }
        });
        // The progress dialog is shown once the request has been issued and is hidden in
        // onFinished.
        showSavingDialog(R.string.share_report_processing);
    }
    
    /**
     * 删除视频
     */
    private void toDeleteVideo() {
        // Asks for confirmation before deleting; only the positive action calls doDeleteVideo.
        DialogBuilder builder = new DialogBuilder(R.style.SimpleDialog) {
            /**
             * Called when action is clicked
             *
             * @param fragment {@link DialogFragment} instance.
             */
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                doDeleteVideo();
                super.onPositiveActionClicked(fragment);
            }

            /**
             * Called when dialog is cancelled through back/home button or cancel action is clicked
             *
             * @param fragment {@link DialogFragment} instance.
             */
            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }
        };
        builder.message(getString(R.string.share_delete_hint))
                .positiveAction(getString(R.string.share_delete))
                .negativeAction(getString(R.string.share_cancel));
        AppServices.showDialogFragment(this, builder);
    }
    
    /**
     * Deletes with delete_type "set_tag"; on success it returns result 1005 with the deleted video
     * under "deleteArticle", finishes and updates local caches.
     */
    private void doDeleteVideo() {
        String url = String.format(ApiUrls.DELETE_VIDOE, mVideo.id);
        HttpClient.getInstance().post(url, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("delete_type", "set_tag");
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                ToastUtils.Short(R.string.share_delete_success);
                Intent intent = new Intent();
                intent.putExtra("deleteArticle", mVideo);
                setResult(1005, intent);
                finish();
                updateDeleteVideoCache();
            }

            @Override
            public void onFinished(){
                hideSavingDialog();
            }
        });
        showSavingDialog(R.string.share_delete_processing);
    }

    /**
     * Lowers the cached user's pic_count by one and stores the user back, then saves a new list of
     * deleted videos with this video appended.
     */
    private void updateDeleteVideoCache() {
        //更新我的发布的个数
        User user = AccountManager.getInstance().getUser();
        if (user != null) {
            user.pic_count--;
            AccountManager.getInstance().setUser(user);
        }
        //更新被删除视频缓存
        ArrayList<Video> deleteVideos = AppController.getInstance().getDeleteVideos();
        ArrayList<Video> list;
        if (deleteVideos == null) {
            list = new ArrayList<>();
        } else {
            // The stored list is a fresh copy, so the list previously held by AppController is not
            // changed in place.
            list = new ArrayList<>(deleteVideos.size());
            list.addAll(deleteVideos);
        }
        if (mVideo instanceof CommonVideo) {
            list.add((Video) mVideo);
        }
        AppController.getInstance().setDeleteVideos(list);
    }

    /**
     * Time of the last accepted cache-complete callback, used to drop repeats arriving within one
     * second.
     */
    private long enterMethodTime = 0;
    /**
     * Saved path is the save root plus the output file's name plus ".mp4"; an existing copy only
     * shows success, a local output file is watermarked, and otherwise the remote video is cached
     * first.
     */
    private synchronized void shareToSave() {
        String videoPath = mVideoOutPath;
        final String mVideoSavePath = StoragePaths.getSaveRoot() + "/" + FileNameUtils.getFileName(videoPath) + ".mp4";
        if (FileUtils.isFileExist(mVideoSavePath)) {
            ToastUtils.Long(R.string.share_save_success);
        } else if (!TextUtils.isEmpty(videoPath) && new File(videoPath).exists()) {
            saveWaterMarkVideo(videoPath, mVideoSavePath, false);
        } else {
            // Returns here so the share type is set only when a save actually starts, on re-entry
            // after caching.
            downloadVideoIfNotExists(false);
            return;
        }
        toSetShareType("save");
    }
    
    /**
     * Uses a VideoPlayer only to cache the remote video; on cache completion it saves the file
     * locally and re-enters encodeVideo or shareToSave according to toMeipai.
     */
    private void downloadVideoIfNotExists(final boolean toMeipai) {
        VideoPlayer player = VideoPlayer.create();
        if (player == null) {
            StatsAgent.onEvent(getActivity(), "player_create_failed", "video play");
            ToastUtils.Short(R.string.share_load_not_complete);
        } else {
            // The progress dialog opens at 1% and is hidden by the error listener or by the later
            // save flow.
            showSavingDialog(getString(R.string.share_save_saving_video) + " 1%", true);
            final String mVideoPath = mVideo.getVideoUrl();
            player.setDataSource(mVideoPath, MediaPathUtils.getCacheVideoFilePath(mVideoPath));
            player.setOnErrorListener(new VideoPlayer.OnErrorListener() {
                @Override
                public void onError(VideoPlayer player, int what, int extra) {
                    hideSavingDialog();
                    ToastUtils.Short(R.string.share_load_not_complete);
                }
            });
            player.setOnInfoListener(new VideoPlayer.OnInfoListener() {
                @Override
                public synchronized void onInfo(VideoPlayer player, int what, int extra) {
                    switch (what) {
                        case 1: {
                            if (extra >= 100) {
                                long currTime = System.currentTimeMillis();
                                Logger.d("share_debug", "cache complete:" + currTime);
                                long timeInterval = currTime - enterMethodTime;
                                // 一秒内重复的缓存完成回调忽略
                                if (0 < timeInterval && timeInterval < 1000) {
                                    break;
                                }
                                enterMethodTime = currTime;
                                //保存视频文件到本地
                                AppHelper.saveVideoFileToLocal(mVideoPath);
                                //分享到美拍
                                if (toMeipai) {
                                    encodeVideo();
                                } else {
                                    shareToSave();
                                }
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Same three-way choice as shareToSave, but every branch ends in Meipai: an existing saved
     * copy is sent directly, otherwise a watermarked copy is made or the video is downloaded
     * first.
     */
    public synchronized void encodeVideo() {
        if (mMeipaiAPI == null) {
            mMeipaiAPI = MeipaiAPIFactory.createMeipaiApi(getActivity(), "YOUR_MEIPAI_APP_KEY", true);
        }
        if (!mMeipaiAPI.isMeipaiAppInstalled()) {
            showInstallMeipaiDialog();
        } else {
            String videoPath = mVideoOutPath;
            String mVideoSavePath = StoragePaths.getSaveRoot() + "/" + FileNameUtils.getFileName(videoPath) + ".mp4";
            if (FileUtils.isFileExist(mVideoSavePath)) {
                shareToMeipai(mVideoSavePath);
            } else if (!TextUtils.isEmpty(videoPath) && new File(videoPath).exists()) {
                saveWaterMarkVideo(videoPath, mVideoSavePath, true);
            } else {
                downloadVideoIfNotExists(true);
            }
        }
    }

    /**
     * Writes a watermarked copy of videoPath to mVideoSavePath, then either shares it to Meipai or
     * reports success; listener work that touches the UI is posted to mHandler.
     */
    private void saveWaterMarkVideo(String videoPath, final String mVideoSavePath, final boolean toMeipai) {
        VideoEditer mVideoEditer = VideoEditer.create();
        mVideoEditer.setOnCompletionListener(new VideoEditer.OnCompletionListener() {
            @Override
            public void onCompletion(VideoEditer editer) {
                Logger.d(TAG, "Video Editor Handle onCompletion");
                editer.stop();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideSavingDialog();
                        if (toMeipai) {
                            shareToMeipai(mVideoSavePath);
                        } else {
                            ToastUtils.Long(R.string.share_save_success);
                        }
                    }
                });
            }
        });
        mVideoEditer.setOnErrorListener(new VideoEditer.OnErrorListener() {
            @Override
            public void onError(VideoEditer editer, final int what, final int extra) {
                Logger.d(TAG, "]Video Editor Handle onError what:" + what + ", extra:" + extra);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideSavingDialog();
                        ToastUtils.Short(toMeipai ? R.string.share_meipai_save_video_fail : R.string.share_save_save_video_fail);
                    }
                });
                // A failed encode removes the partial target so the saved-file check in
                // shareToSave and encodeVideo won't treat it as done.
                FileUtils.deleteFileIfExist(mVideoSavePath);
            }
        });
        mVideoEditer.setOnProgressListener(new VideoEditer.OnProgressListener() {
            @Override
            public void onProgress(VideoEditer editer, final int current, final int duration) {
                Logger.d(TAG, "Video Editor Handle onProgress current:" + current + ", duration:" + duration);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Example: current 1500 of duration 6000 gives 25%; a zero duration is
                        // skipped to avoid dividing by zero.
                        if (!isFinishing() && duration > 0) {
                            int percent = current * 100/ duration;
                            showSavingDialog(getString(R.string.share_save_saving_video) + " " + percent + "%", false);
                        }
                    }
                });
            }
        });
        mVideoEditer.addDataSource(videoPath);
        // The watermark carries the share's nick_id, or 0 when no share data is loaded, placed 7
        // dp in from both edges.
        long uid = mShare != null ? mShare.nick_id : 0;
        mVideoEditer.addWaterMark(ShareActivity.this, DisplayUtils.dp2Px(7),
                DisplayUtils.dp2Px(7), uid);
        // Target path must be set before prepare and start.
        mVideoEditer.setTargetPath(mVideoSavePath);
        mVideoEditer.prepare();
        mVideoEditer.start();
    }
    
    /**
     * Shown when Meipai is not installed; the positive action opens its download page in the
     * browser.
     */
    private void showInstallMeipaiDialog() {
        DialogBuilder builder = new DialogBuilder(R.style.SimpleDialog) {
            /**
             * Called when action is clicked
             *
             * @param fragment {@link DialogFragment} instance.
             */
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                AppHelper.toOpenWeb(getActivity(), "http://meipai.dl.meitu.com/meipai_remix.apk");
                super.onPositiveActionClicked(fragment);
            }

            /**
             * Called when dialog is cancelled through back/home button or cancel action is clicked
             *
             * @param fragment {@link DialogFragment} instance.
             */
            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }
        };
        builder.message(getString(R.string.share_meipai_not_installed))
                .positiveAction(getString(R.string.share_download))
                .negativeAction(getString(R.string.video_play_cancel));
        AppServices.showDialogFragment(this, builder);
    }

    /**
     * A "success" result is passed to notifyAndStatShare, "cancel" shows a toast, and a missing or
     * other value is ignored.
     */
    private BroadcastReceiver mWechatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String shareResult = intent.getStringExtra("share_result");
            if (shareResult != null) {
                if (shareResult.equals("success")) {
                    notifyAndStatShare();
                } else if (shareResult.equals("cancel")) {
                    ToastUtils.Short(getString(R.string.share_user_cancel));
                }
            }
        }
    };
    
    /**
     * Every close, including each finish() call in this class, uses the roll-down exit animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.still_when_down, R.anim.roll_down);
    }

    @Override
    protected boolean isNeedImmersiveStatusBar() {
        return true;
    }

    /**
     * The navigation bar is white on devices matched by DisplayUtils.isXiaoMiMix and black on all
     * others.
     */
    @Override
    protected int getNavigationBarColor() {
        return DisplayUtils.isXiaoMiMix() ? R.color.white : R.color.black;
    }
}
