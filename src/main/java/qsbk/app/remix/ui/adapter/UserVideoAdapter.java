/*
 * Feeds a RecyclerView with a user's profile header in row 0, followed by one cover card per Video
 * in the caller's list, so adapter position p shows mItems.get(p - 1). The header binds counts,
 * intro, coupon avatars and family info from mUser. Its clicks open the follow lists, the gift
 * ranking or the family details, copy the nick id, or open an avatar dialog. The last bound header
 * holder is kept so the hosting screen can reach its avatar view and progress bar through the
 * getters near the end. Video cards report clicks to the listener set with setOnItemClickListener.
 */
package qsbk.app.remix.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import qsbk.app.core.model.FamilyInfo;
import qsbk.app.core.model.User;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.core.utils.HeaderHelper;
import qsbk.app.core.widget.AvatarSheetDialog;
import qsbk.app.live.ui.helper.LevelTextUtils;
import qsbk.app.live.ui.family.FamilyDetailActivity;
import qsbk.app.live.widget.FamilyLevelView;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.user.UserListActivity;
import qsbk.app.remix.ui.widget.UserPicSaveDialog;
import qsbk.app.remix.util.AppHelper;

public class UserVideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    /**
     * Width-to-height ratio applied once to the header avatar view when a HeaderViewHolder is
     * created.
     */
    public static final float AVATAR_RATIO = 1.1392405f;
    /**
     * Half the screen width, computed once when the class loads. On a 1080-pixel-wide screen this
     * is 540, which makes COVER_HEIGHT 405; both are passed to the cover image loader as the
     * requested size.
     */
    public static final int COVER_WIDTH = DisplayUtils.getScreenWidth() / 2;
    public static final int COVER_HEIGHT = (int) (COVER_WIDTH * 0.75f);
    /**
     * Handed on to both avatar dialogs when they are built; the adapter itself never calls it.
     */
    protected HeaderHelper headerHelper;
    private UserPicSaveDialog mUserPicSaveDialog;
    /**
     * The list belongs to the caller. The adapter reads it on every bind and count but never
     * changes it, so the caller must notify the adapter after editing it.
     */
    private List<Video> mItems;
    private User mUser;
    private Context mContext;
    private AdapterView.OnItemClickListener mListener;
    /**
     * Drawing-cache bitmap of the avatar, taken on the first save request and reused for every
     * later one.
     */
    private Bitmap avatarBitmap;
    private AvatarSheetDialog mUserPicSelectDialog;
    /**
     * Header holder from the most recent header bind. It stays null until row 0 has been bound,
     * and until then the avatar and progress bar getters return null.
     */
    private HeaderViewHolder curreViewHolder = null;

    /**
     * Nothing is bound here; mUser is read only when row 0 is bound.
     */
    public UserVideoAdapter(List<Video> data, User user, Context context, HeaderHelper headerHelper) {
        this.mItems = data;
        this.mUser = user;
        this.mContext = context;
        this.headerHelper = headerHelper;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // getItemViewType gives row 0 a HeaderViewHolder, so this branch binds the profile and
        // records the holder for the getters.
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            curreViewHolder = headerHolder;
            // Enabling the drawing cache lets saveAvatar later take a Bitmap of the shown avatar
            // with getDrawingCache.
            headerHolder.mAvatar.setDrawingCacheEnabled(true);
            AppHelper.loadLargeAvatar(headerHolder.mAvatar, mUser.headurl);
            headerHolder.mAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The profile owner gets the picture selection sheet; anyone else viewing the
                    // profile gets the save dialog.
                    if (mUser.isMe()) {
                        selectPic();
                    } else {
                        saveAvatar();
                    }
                }
            });
            headerHolder.mNameTV.setText(mUser.name);
            LevelTextUtils.setLevelText(headerHolder.tv_user_lv, mUser.level);
            headerHolder.mCouponSend.setText(mContext.getString(R.string.user_send) + mUser.coupon_send);
            headerHolder.mLikeCount.setText(mContext.getString(R.string.user_liked) + mUser.like_count);
            headerHolder.tvRemixNumber.setText(mContext.getString(R.string.remix_number) + " " + mUser.nick_id);
            headerHolder.tvRemixNumber.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // nick_id is turned into a String by concatenating an empty string before it
                    // is copied.
                    AppServices.copyToClipboard(mContext, mUser.nick_id + "",
                            R.string.nick_id_copy_success);
                }
            });
            // An empty or null intro sets the view to GONE so it takes no space; a recycled header
            // is switched back to VISIBLE in the other branch.
            if (TextUtils.isEmpty(mUser.intro)) {
                headerHolder.mIntroTV.setVisibility(View.GONE);
            } else {
                headerHolder.mIntroTV.setVisibility(View.VISIBLE);
                headerHolder.mIntroTV.setText(mUser.intro);
            }
            headerHolder.mCouponReceive.setText(mUser.coupon_receive + mContext.getString(R.string.user_coupon_receive));
            headerHolder.mFollowTV.setText(mUser.follow_count + "");
            headerHolder.mFollowedTV.setText(mUser.followed_count + "");
            headerHolder.mVideoCount.setText(mUser.pic_count + "");
            headerHolder.mFollowLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toUserList("follow");
                }
            });
            headerHolder.mFollowedLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toUserList("followed");
                }
            });
            headerHolder.mCouponLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A user who is not logged in is sent to login with 1001, and the gift rank is
                    // not opened.
                    if (!AppServices.getInstance().getUserInfoProvider().isLogin()) {
                        AppServices.getInstance().getUserInfoProvider().toLogin((Activity) mContext, 1001);
                        return;
                    }
                    AppServices.getInstance().getUserInfoProvider().toUserGiftRank((Activity) mContext, mUser, false, mUser.coupon_receive);
                }
            });
            List<User.CouponRecord> couponRecordList = mUser.coupon_record;
            if (couponRecordList != null && !couponRecordList.isEmpty()) {
                // The cases have no break, so control falls through. A list of 3 loads avatars 3,
                // 2 and 1, a list of 2 loads 2 and 1, and a list of 1 loads only the first. Any
                // other size reaches default and loads none, so a list of 4 shows no coupon
                // avatars from this bind.
                switch (couponRecordList.size()) {
                    default:
                        break;
                    case 3:
                        User.CouponRecord couponRecord3 = couponRecordList.get(2);
                        AppHelper.loadCouponAvatar(headerHolder.mCouponAvatar3, couponRecord3.avatar);
                    case 2:
                        User.CouponRecord couponRecord2 = couponRecordList.get(1);
                        AppHelper.loadCouponAvatar(headerHolder.mCouponAvatar2, couponRecord2.avatar);
                    case 1:
                        User.CouponRecord couponRecord = couponRecordList.get(0);
                        AppHelper.loadCouponAvatar(headerHolder.mCouponAvatar1, couponRecord.avatar);
                }
            }
            // A null family hides the whole family row. Otherwise the name, level view and owner
            // icon are filled in and the row opens the family screen.
            final FamilyInfo familyInfo = mUser.getFamilyInfo();
            if (familyInfo == null) {
                headerHolder.ll_family_info.setVisibility(View.GONE);
            } else {
                headerHolder.ll_family_info.setVisibility(View.VISIBLE);
                headerHolder.tv_family_name.setText(familyInfo.getFamilyName());
                // flLevel is shown only when b is non-empty, and then it receives both fl and b.
                if (!TextUtils.isEmpty(familyInfo.b)) {
                    headerHolder.flLevel.setVisibility(View.VISIBLE);
                    headerHolder.flLevel.setLevelAndName(familyInfo.fl, familyInfo.b);
                } else {
                    headerHolder.flLevel.setVisibility(View.GONE);
                }
                headerHolder.iv_family_owner.setVisibility(familyInfo.isFamilyCreator() ? View.VISIBLE : View.GONE);
                // familyInfo is final, so the listener keeps the instance bound now. A later
                // rebind installs a new listener with the new family.
                headerHolder.ll_family_info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!AppServices.getInstance().getUserInfoProvider().isLogin()) {
                            AppServices.getInstance().getUserInfoProvider().toLogin((Activity) mContext, 1001);
                        } else {
                            Intent intent = new Intent(mContext, FamilyDetailActivity.class);
                            intent.putExtra("familyId", familyInfo.getFamilyId());
                            intent.putExtra("familyName", familyInfo.getFamilyName());
                            intent.putExtra("familyBadge", familyInfo.getFamilyBadge());
                            mContext.startActivity(intent);
                        }
                    }
                });
            }
        } else if (holder instanceof VideoItemViewHolder) {
            final VideoItemViewHolder videoHolder = (VideoItemViewHolder) holder;
            // Rows after the header are offset by one: adapter position 1 shows mItems.get(0), and
            // position 3 shows mItems.get(2).
            Video video = mItems.get(position - 1);
            videoHolder.mImage.setAspectRatio(Video.getRatio());
            // A recommend_flag of 0 hides ivLocal; any other value shows it.
            if (video.recommend_flag == 0) {
                videoHolder.ivLocal.setVisibility(View.GONE);
            } else {
                videoHolder.ivLocal.setVisibility(View.VISIBLE);
            }
            AppHelper.loadVideoImage(videoHolder.mImage, video, COVER_WIDTH, COVER_HEIGHT);
            videoHolder.mMusicName.setText(video.getMusicName());
            // Live entries replace the vote count with the living badge and may show one status
            // icon. game_id values 1 to 5 each pick their own drawable; failing those, mic_status
            // 2 or 3 shows the mic-connecting drawable.
            if (video.isLiveVideo()) {
                videoHolder.mUserLiving.setVisibility(View.VISIBLE);
                videoHolder.mNumTv.setVisibility(View.GONE);
                videoHolder.mNumIcon.setVisibility(View.GONE);
                if (video.game_id == 1) {
                    videoHolder.ivGaming.setVisibility(View.VISIBLE);
                    videoHolder.ivGaming.setImageResource(R.drawable.ic_gaming_hlnb);
                } else if (video.game_id == 2) {
                    videoHolder.ivGaming.setVisibility(View.VISIBLE);
                    videoHolder.ivGaming.setImageResource(R.drawable.ic_gaming_ypdx);
                } else if (video.game_id == 3) {
                    videoHolder.ivGaming.setVisibility(View.VISIBLE);
                    videoHolder.ivGaming.setImageResource(R.drawable.ic_gaming_catanddog);
                } else if (video.game_id == 5) {
                    videoHolder.ivGaming.setVisibility(View.VISIBLE);
                    videoHolder.ivGaming.setImageResource(R.drawable.ic_gaming_rolltable);
                } else if (video.game_id == 4) {  //翻翻乐
                    videoHolder.ivGaming.setVisibility(View.VISIBLE);
                    videoHolder.ivGaming.setImageResource(R.drawable.ic_gaming_fanfanle);
                } else {
                    if (video.mic_status == 2 || video.mic_status == 3) {
                        videoHolder.ivGaming.setVisibility(View.VISIBLE);
                        videoHolder.ivGaming.setImageResource(R.drawable.ic_mic_connecting);
                    } else {
                        // INVISIBLE keeps the icon's space in the layout, unlike GONE.
                        videoHolder.ivGaming.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                // Non-live entries show the vote count and always hide ivGaming, so a recycled
                // holder last bound to a live entry is reset.
                videoHolder.mUserLiving.setVisibility(View.GONE);
                videoHolder.mNumTv.setVisibility(View.VISIBLE);
                videoHolder.mNumIcon.setVisibility(View.VISIBLE);
                videoHolder.mNumTv.setText(video.getVoteCount() + "");
                videoHolder.ivGaming.setVisibility(View.INVISIBLE);
            }
            videoHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rapid repeat taps are filtered out, and clicks are dropped until a listener
                    // is set. The position passed is the one captured at bind time and includes
                    // the header, so the listener must subtract 1 to index mItems.
                    if (!AppHelper.isFastDoubleClick() && mListener != null) {
                        mListener.onItemClick(null, v, position, 0);
                    }
                }
            });
        }
    }

    /**
     * Builds a User holding only id, origin_id and origin from a coupon record and opens that
     * user's page. mContext must be an Activity for the cast to succeed.
     */
    private void toUserPage(User.CouponRecord couponRecord) {
        User user = new User();
        user.id = couponRecord.id;
        user.origin_id = couponRecord.origin_id;
        user.origin = couponRecord.origin;
        AppHelper.toUserPage((Activity) mContext, user);
    }

    @Override
    public int getItemCount() {
        // One extra row holds the header, so an empty video list still yields 1 and shows the
        // profile, and 5 videos give 6 rows.
        return mItems.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        }
        return TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.header_user_video, parent, false);
            holder = new HeaderViewHolder(view);
        } else if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_user_video, parent, false);
            holder = new VideoItemViewHolder(view);
        } else {
            // getItemViewType returns only TYPE_HEADER or TYPE_ITEM, so this is reached only if a
            // view type is added without a layout here.
            throw new RuntimeException("there is no type that matches the type: " + viewType);
        }
        return holder;
    }

    /**
     * Only the reference is replaced. The header shows the new user the next time row 0 is bound,
     * for example after notifyItemChanged(0).
     */
    public void setUserData(User user) {
        this.mUser = user;
    }

    private void toUserList(String from) {
        // Rapid repeat taps are skipped. The whole mUser goes in as an extra, so User must be
        // Parcelable or Serializable, and from carries "follow" or "followed" as passed by the
        // header listeners.
        if (!AppHelper.isFastDoubleClick()) {
            Intent intent = new Intent();
            intent.setClass(mContext, UserListActivity.class);
            intent.putExtra("user", mUser);
            intent.putExtra("from", from);
            mContext.startActivity(intent);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
        this.mListener = l;
    }

    /**
     * Holds the header's views, looked up once per inflation. The avatar ratio and the progress
     * bar margin support are applied here, not at bind time.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView mAvatar;
        public TextView mNameTV, tv_user_lv;
        public TextView mVideoCount;
        public TextView mCouponSend;
        public TextView mLikeCount;
        public TextView mIntroTV;
        public TextView tvRemixNumber;
        public TextView mFollowTV, mFollowedTV;
        public LinearLayout mFollowLL, mFollowedLL;
        public LinearLayout mCouponLL;
        public SimpleDraweeView mCouponAvatar1, mCouponAvatar2, mCouponAvatar3;
        public TextView mCouponReceive;
        public ImageView mAvatarBg;
        public View mContainer;
        public ProgressBar mProgressBar;

        public LinearLayout ll_family_info;
        public TextView tv_family_name;
        public FamilyLevelView flLevel;
        public ImageView iv_family_owner;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            mAvatarBg = (ImageView) itemView.findViewById(R.id.iv_avatar_bg);
            mContainer = itemView.findViewById(R.id.container);
            mAvatar = (SimpleDraweeView) itemView.findViewById(R.id.avatar);
            mAvatar.setAspectRatio(AVATAR_RATIO);
            mNameTV = (TextView) itemView.findViewById(R.id.tv_name);
            mVideoCount = (TextView) itemView.findViewById(R.id.tv_video_count);
            mCouponSend = (TextView) itemView.findViewById(R.id.tv_coupon_send);
            mLikeCount = (TextView) itemView.findViewById(R.id.tv_like_count);
            mIntroTV = (TextView) itemView.findViewById(R.id.tv_intro);
            mFollowTV = (TextView) itemView.findViewById(R.id.tv_follow_count);
            mFollowedTV = (TextView) itemView.findViewById(R.id.tv_followed_count);
            mFollowLL = (LinearLayout) itemView.findViewById(R.id.ll_follow);
            mFollowedLL = (LinearLayout) itemView.findViewById(R.id.ll_followed);
            mCouponLL = (LinearLayout) itemView.findViewById(R.id.ll_coupon);
            mCouponAvatar1 = (SimpleDraweeView) itemView.findViewById(R.id.coupon_avatar_1);
            mCouponAvatar2 = (SimpleDraweeView) itemView.findViewById(R.id.coupon_avatar_2);
            mCouponAvatar3 = (SimpleDraweeView) itemView.findViewById(R.id.coupon_avatar_3);
            mCouponReceive = (TextView) itemView.findViewById(R.id.coupon_receive);
            tv_user_lv = (TextView) itemView.findViewById(R.id.tv_user_lv);
            mProgressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
            tvRemixNumber = (TextView) itemView.findViewById(R.id.tv_remix_number);

            AppServices.addSupportForTransparentStatusBarMargin(mProgressBar);

            ll_family_info = (LinearLayout) itemView.findViewById(R.id.ll_family_info);
            tv_family_name = (TextView) itemView.findViewById(R.id.tv_family_name);
            flLevel = (FamilyLevelView) itemView.findViewById(R.id.fl_level);
            iv_family_owner = (ImageView) itemView.findViewById(R.id.iv_family_owner);

        }
    }

    /**
     * Holds the views of one video cover card; each bind sets the visibility of every badge view
     * again, so recycled holders are reset.
     */
    public static class VideoItemViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView mImage;
        public TextView mMusicName;
        public ImageView mUserLiving;
        public ImageView mNumIcon;
        public TextView mNumTv;
        public ImageView ivLocal;
        public ImageView ivGaming;

        public VideoItemViewHolder(View itemView) {
            super(itemView);
            mImage = (SimpleDraweeView) itemView.findViewById(R.id.iv_image);
            mMusicName = (TextView) itemView.findViewById(R.id.tv_music_name);
            ivLocal = (ImageView) itemView.findViewById(R.id.iv_local);
            mUserLiving = (ImageView) itemView.findViewById(R.id.iv_user_living);
            mNumIcon = (ImageView) itemView.findViewById(R.id.ic_num);
            mNumTv = (TextView) itemView.findViewById(R.id.tv_num);
            ivGaming = (ImageView) itemView.findViewById(R.id.iv_gaming);
        }
    }

    /**
     * Returns the avatar of the last bound header, or null before any header bind. saveAvatar
     * casts this result to SimpleDraweeView.
     */
    public ImageView getParallaxImageView() {
        if (curreViewHolder != null) {
            return curreViewHolder.mAvatar;
        } else {
            return null;
        }
    }

    public ProgressBar getProgressBar() {
        if (curreViewHolder != null) {
            return curreViewHolder.mProgressBar;
        } else {
            return null;
        }
    }

    /**
     * Returns false both before any header has been bound and when the bar is hidden.
     */
    public boolean isShowingProgressBar() {
        ProgressBar progressBar = getProgressBar();
        return progressBar != null && progressBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Both showProgressBar and hideProgressBar do nothing until a header holder exists.
     */
    public void showProgressBar() {
        ProgressBar progressBar = getProgressBar();
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgressBar() {
        ProgressBar progressBar = getProgressBar();
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }


    /**
     * The sheet is built once with headerHelper and reused on later taps.
     */
    private void selectPic() {//选择本地头像
        if (mUserPicSelectDialog == null) {
            mUserPicSelectDialog = new AvatarSheetDialog(mContext, headerHelper);
        }
        mUserPicSelectDialog.show();
    }

    private void saveAvatar() {//保存头像图片
        // The avatar's drawing cache is read only while no bitmap is held, so later calls reuse
        // the first non-null bitmap. If the cache returns null, no dialog opens; the dialog itself
        // is built once with the bitmap held at that time.
        if (avatarBitmap == null) {
            SimpleDraweeView drawingCacheImageView = (SimpleDraweeView) getParallaxImageView();
            avatarBitmap = drawingCacheImageView.getDrawingCache();
        }
        if (avatarBitmap != null) {
            if (mUserPicSaveDialog == null) {
                mUserPicSaveDialog = new UserPicSaveDialog(mContext, headerHelper, avatarBitmap);
            }
            mUserPicSaveDialog.show();
        }

    }
}
