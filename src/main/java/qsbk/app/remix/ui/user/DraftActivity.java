/*
 * Shows the user's locally saved draft videos in a refreshable list, checking each cached draft's
 * video file and music file before listing it. onLoad reads the cached draft feed, deletes files
 * that fail the checks and groups runs of consecutive equal entries. It fills mItems with one
 * entry per group and mSameItems with the matching group at the same index, and rewrites the cache
 * when anything changed. Publishing, deleting and returning from other screens all update these
 * two lists together, so adapter positions stay aligned with both.
 */
package qsbk.app.remix.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;

import com.qiushibaike.statsdk.StatsAgent;
import com.r0adkll.slidr.Slidr;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.FileUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.Md5Utils;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.core.utils.StopWatch;
import qsbk.app.core.widget.DialogFragment;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.core.widget.SimpleDialog;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.net.message.FeedResponse;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.adapter.DraftVideoAdapter;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppHelper;
import qsbk.app.remix.util.NotificationHelper;
import qsbk.app.remix.util.StoragePaths;

public class DraftActivity extends BaseActivity{
    private static final String TAG = DraftActivity.class.getSimpleName();
    /**
     * Request code checked in onActivityResult; on its return the adapter is only redrawn, with no
     * reload.
     */
    public static final int REQUEST_CODE_LOGIN = 101;
    /**
     * Used as a request code, not a result code: onActivityResult compares it with requestCode.
     */
    public static final int RESULT_PUBLISH_VIDEO = 103;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private DraftVideoAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private ArrayList<Video> mItems = new ArrayList<>();
    /**
     * Index-aligned with mItems: entry i holds every consecutive cached video equal to
     * mItems.get(i), the first of them included.
     */
    private ArrayList<ArrayList<Video>> mSameItems = new ArrayList<>(); //与mItems对应的相同草稿video列表
    private EmptyPlaceholderView mEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.color.transparent);

        // Swipe-back and clearing failed-upload notifications only apply when another activity
        // sits below this one in the task.
        if (!isTaskRoot()) {
            Slidr.attach(this, AppHelper.getSlidrConfig()); //左滑返回
            // Shared static list; it is cleared after the loop so the same notifications are not
            // cancelled again on the next open.
            ArrayList<Integer> fail_videoIds = NotificationHelper.fail_videoIds;
            if (fail_videoIds != null) {
                for (int i = 0; i < fail_videoIds.size(); i++) {
                    NotificationHelper.instance().cancelNotification(fail_videoIds.get(i));
                }
                fail_videoIds.clear();
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_draft;
    }

    @Override
    protected void initView() {
        //double tap on the title scrolls back to the top
        findViewById(R.id.tv_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A single tap does nothing; only a quick second tap scrolls to the top.
                if (AppHelper.isFastDoubleClick()) {
                    mRecyclerView.scrollToPosition(0);
                }
            }
        });
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresher);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        mEmpty = (EmptyPlaceholderView) findViewById(R.id.empty);
    }

    @Override
    protected void initData() {
    	setUp();
        setTitle(getString(R.string.personal_page_draft_box));

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onLoad();
            }
        });

        mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mAdapter = new DraftVideoAdapter(this, mItems);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Pull-to-refresh is allowed only while the first row is fully visible, so swiping
                // down mid-list scrolls instead of reloading.
                mSwipeRefreshLayout.setEnabled(mLayoutManager.findFirstCompletelyVisibleItemPosition() == 0);
            }

        });

        // The first load runs from initData, after the adapter is attached, so
        // notifyDataSetChanged in onLoad reaches a bound view.
        forceRefresh();
    }

    private void forceRefresh() {
        // Posting defers the spinner and load until the layout is attached, where setRefreshing
        // can show it.
        mSwipeRefreshLayout.post(new Runnable() {

            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                onLoad();
            }

        });
    }

    /**
     * Rebuilds both lists from the cached draft feed on the UI thread, hashing files where needed,
     * and hides the spinner even if an exception is thrown.
     */
    private void onLoad() {
        try {
            PreferenceUtils.instance().putBoolean("hasNewVideo", false); //进入草稿箱，取消草稿箱的红点显示
            mSameItems.clear();
            mItems.clear();
            StopWatch watch = new StopWatch();

            Set<String> lostReasons = new HashSet<>();
            // Set whenever the cache no longer matches what is shown, because an entry was dropped
            // or a stored md5 was replaced by a length; triggers the cache rewrite below.
            boolean needUsync = false;

            FeedResponse jsonObj = AppController.getInstance().getCachedDraftVideos();
            if (jsonObj != null && jsonObj.feeds != null && jsonObj.feeds.size() > 0) {
                ArrayList<Video> temp = null;
                Video last = null;
                for (Video video : jsonObj.feeds) {
                    // True only while the current entry's files pass every check; a null entry
                    // stays false.
                    boolean reded = false;
                    if (video != null) {
                        if (video.hasDraft()) {
                            File vf = new File(video.getPath());
                            if (vf.exists()) {
                                // An md5 is checked once: on a match the file length is stored and
                                // the md5 cleared, so later loads compare only lengths.
                                if (!TextUtils.isEmpty(video.draft.md5)) { //校验MD5码
                                    String md5 = Md5Utils.getMd5ByFile(vf);
                                    reded = video.draft.md5.equals(md5);
                                    if (reded) {
                                        //计算视频长度
                                        video.draft.length = FileUtils.getPathLength(video.draft.path);
                                        video.draft.md5 = null; //视频草稿不需md5校验
                                        needUsync = true; //视频草稿变化
                                    }
                                }

                                // A stored length overrides the md5 result. Example: md5 empty and
                                // length 0 leaves reded false and the file is deleted; length 2048
                                // against a 2048-byte file makes it true.
                                if (video.draft.length > 0) { //获得有效长度
                                    reded = (video.draft.length == vf.length());
                                }
                            }
                            if (!reded) {
                                if (vf.exists()) {
                                    lostReasons.add("video length not equal");
                                } else {
                                    lostReasons.add("video file not exist");
                                }
                                // Failed drafts are removed from disk here, so they will not be
                                // found on the next load either.
                                vf.delete(); //删除无效草稿
                            }
                        } else {
                            reded = false;
                            lostReasons.add("video draft content lost");
                        }

                        Music music = video.song_data;
                        // Here song_data may be missing, as in doDeleteVideo. A video with no
                        // song_data is treated as having no music.
                        if (music != null && !music.isEmptyMusic()) { //确保需要加入配乐的草稿，有效文件才出现
                            if (music.hasDraft()) {
                                File mf = new File(music.getPath());
                                // Music is checked only when the video already passed; if the
                                // video failed, reded is still false and the music file is deleted
                                // below.
                                if (reded && mf.exists()) {
                                    if (!TextUtils.isEmpty(music.draft.md5)) { //校验MD5码
                                        String md5 = Md5Utils.getMd5ByFile(mf);
                                        reded = music.draft.md5.equals(md5);
                                        if (reded) {
                                            //计算配乐长度
                                            music.draft.length = FileUtils.getPathLength(music.draft.path);
                                            music.draft.md5 = null; //配乐草稿不需md5校验
                                            needUsync = true;//配乐草稿变化
                                        }
                                    }

                                    if (music.draft.length > 0) { //获得有效长度
                                        reded = (music.draft.length == mf.length());
                                    }
                                }
                                if (!reded) {
                                    if (mf.exists()) {
                                        lostReasons.add("music length not equal");
                                    } else {
                                        lostReasons.add("music file not exist");
                                    }
                                    mf.delete(); //删除无效草稿
                                }
                            } else {
                                // Only the reason is recorded here; reded keeps the value from the
                                // video check.
                                lostReasons.add("music draft content lost");
                            }
                        }

                        if (reded) {
                            // Grouping compares only with the previous entry, so equal videos
                            // separated by another entry form separate groups and separate rows.
                            if (!video.equals(last)) {
                                // A group is stored only once the next distinct video starts it.
                                // The first valid video has no previous group, so nothing is
                                // added for it.
                                if (temp != null) {
                                    mSameItems.add(temp);
                                }
                                temp = new ArrayList<>();
                                temp.add(video);
                                mItems.add(video);
                            } else {
                                temp.add(video);
                            }
                        }
                    }
                    if (!reded) {
                        needUsync = true;
                    }
                    last = video;
                }
                // Closes the last open group so mSameItems ends with the same count as mItems when
                // at least one entry was valid.
                mSameItems.add(temp);
                mAdapter.notifyDataSetChanged();
            } else {
                // No usable cached feed: a positive count means entries were expected but
                // unreadable, so the cache is rewritten as empty, and the draft folder is wiped
                // either way.
                needUsync = (AppController.getInstance().getCachedDraftVideoCount() > 0);
                FileUtils.deleteDir(StoragePaths.getDraftRoot());
            }

            if (needUsync) {
                // Reports the loss with whether the cache file exists, the collected reasons and
                // the user id.
                StatsAgent.onEvent(this, "video_draft_lost", AppController.getInstance().isDraftCacheFileExist() + "", lostReasons.toString(), AccountManager.getInstance().getUserId() + "", "");

                if (jsonObj == null) {
                    jsonObj = new FeedResponse();
                }
                // The saved feed is mItems itself, holding one entry per group, so equal followers
                // are not written back.
                jsonObj.feeds = mItems;
                final FeedResponse feedResponse = jsonObj;

                // The cache write is delayed one second, off the load that is still running on
                // this thread.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppController.getInstance().saveVideosToDraftCache(feedResponse);
                    }
                }, 1000);
            }

            Logger.d(TAG, "load draft cost:" + watch.getDelta());
        } catch (Exception e) {
            e.printStackTrace();
        }
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppHelper.restartUploadServiceIfHasVideoWaiting(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both red-dot flags are cleared whatever the result of the publish screen.
        if (requestCode == RESULT_PUBLISH_VIDEO) {
            PreferenceUtils.instance().putBoolean("hasNewVideo", false);
            PreferenceUtils.instance().putBoolean("hasNewLocalVideo", false);
            if (resultCode == RESULT_OK && data != null) {
                // A returned id removes that draft's row without reloading; a missing id defaults
                // to 0. The lookup relies on Video.equals matching this new instance.
                refreshDraftUI(Video.newInstance(data.getLongExtra("videoId", 0)));
            } else {
                if (mAdapter != null) {
                    mAdapter.clearCache();
                }
                // No id came back, so cached adapter data is dropped and the whole list rebuilt
                // from the cache.
                onLoad();
            }
        } else if (requestCode == REQUEST_CODE_LOGIN) { //从登录返回
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Removes the row equal to video from both lists at the same index, keeping them aligned; a
     * video not in mItems changes nothing.
     */
    private void refreshDraftUI(Video video) {
        try {
            int position = mItems.indexOf(video);
            if (position != -1) {
                mItems.remove(position);
                mSameItems.remove(position);
                mAdapter.notifyItemRemoved(position);
                // Rebinds the rows after the removed one, since each now sits one position
                // earlier.
                mAdapter.notifyItemRangeChanged(position, mAdapter.getItemCount());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ArrayList<Video> findSameVideos(int position) {
        // Returns null for any index outside mSameItems rather than throwing.
        return position >= 0 && position < mSameItems.size() ? mSameItems.get(position) : null;
    }

    public ArrayList<Video> findSameVideos(Video video) {
        // Finds the row through Video.equals, then its group; null when the video is not listed.
        int index = mItems.indexOf(video);
        return index != -1 ? findSameVideos(index) : null;
    }

    /**
     * Asks for confirmation; only the positive button deletes, and the dialog is shown through
     * AppServices.
     */
    public void showDeleteVideoDialog(final Video video) {
        SimpleDialog.DialogBuilder alert = new SimpleDialog.DialogBuilder(R.style.SimpleDialog) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                // Delete the video!
                doDeleteVideo(video);
                super.onPositiveActionClicked(fragment);
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }
        };
        alert.message(getString(R.string.share_delete_hint))
                .positiveAction(getString(R.string.video_play_delete))
                .negativeAction(getString(R.string.video_play_cancel));
        AppServices.showDialogFragment(this, alert);
    }

    /**
     * Deletes files for every cached entry equal to video, saves the remaining feed, then drops
     * the row. With an empty or missing cache only the row is removed.
     */
    public void doDeleteVideo(Video video) {
        FeedResponse jsonObj = AppController.getInstance().getCachedDraftVideos();
        if (jsonObj != null && jsonObj.feeds != null && jsonObj.feeds.size() > 0) {
            ArrayList<Video> list = new ArrayList<>();
            for (int i = 0; i < jsonObj.feeds.size(); i++) {
                Video item = jsonObj.feeds.get(i);
                if (video.equals(item)) { //删除
                    if (item.draft != null) {
                        // Paths may point to files already deleted by onLoad, hence the
                        // exists-guarded delete.
                        FileUtils.deleteFileIfExist(item.draft.path); //删除视频草稿
                    }
                    if (item.song_data != null && item.song_data.draft != null) {
                        FileUtils.deleteFileIfExist(item.song_data.draft.path); //删除配乐草稿
                    }
                } else { //保留
                    list.add(item);
                }
            }
            jsonObj.feeds = list;
            AppController.getInstance().saveVideosToDraftCache(jsonObj);
        }
        refreshDraftUI(video); //刷新UI
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Adapter may be null if the activity is destroyed before initData built it.
        if (mAdapter != null) {
            mAdapter.clearCache();
            mAdapter.removeUploadVideoProgressListener();
        }
        System.gc();
    }

    @Override
    public void onBackPressed() {
        finish();
        // When this activity opened the task, going back would leave the app, so the main screen
        // is opened first.
        if (isTaskRoot()) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(intent);
        }
    }

    @Override
    protected void setUp() {
    	ImageButton upButton = (ImageButton) findViewById(R.id.iv_up);
    	// The layout may have no up button, in which case nothing is wired.
    	if (upButton != null) {
    		upButton.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				onBackPressed();
    			}
    		});
    	}
    }
}
