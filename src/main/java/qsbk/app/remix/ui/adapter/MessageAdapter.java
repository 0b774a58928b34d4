/*
 * Binds each Message to a row of a RecyclerView message list, in one of two layouts chosen by the
 * constructor flag. In the inbox layout, like, follow, reward and family rows show a fixed icon,
 * an unread badge and an arrow. In the drawer layout, like, follow and reward entries show the
 * sender's avatar and level, and like and reward entries also show a video thumbnail.
 * onBindViewHolder first resets the views a recycled holder may carry over, then sets icon, title
 * and text by message type, and finally wires avatar and row clicks that lead to user pages,
 * feeds, the drawer, family messages or the targets of system notices. In the drawer, follow rows
 * call followUser, which changes the follow state at once, posts it, undoes the change on failure
 * and, on success, reports the user to the listener given to setmFollowListener.
 */
package qsbk.app.remix.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.model.User;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.TimeUtils;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.live.ui.family.FamilyMessageActivity;
import qsbk.app.live.ui.helper.LevelTextUtils;
import qsbk.app.live.widget.FamilyLevelView;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Message;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.auth.AuthFailManualActivity;
import qsbk.app.remix.ui.auth.AuthSuccessActivity;
import qsbk.app.remix.ui.message.MessageDrawerActivity;
import qsbk.app.remix.ui.message.MessageFragment;
import qsbk.app.remix.util.AppHelper;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {

    private Context mContext;
    private List<Message> mItems;
    private AdapterView.OnItemClickListener mListener;
    private long mAnchor;
    /**
     * True selects the drawer layout and drawer click routing; it is fixed at construction.
     */
    private boolean mDrawer;
    private int mUnread;
    /**
     * Receives the user after a follow or unfollow request succeeds in followUser.
     */
    private MessageFragment.FollowListener mFollowListener;
    public MessageAdapter(Context context, List<Message> items, boolean isDrawer) {
        // The list is held by reference, so getItemCount and binding always read its current
        // contents.
        mItems = items;
        mContext = context;
        mDrawer = isDrawer;
    }

    public void setAnchor(long anchor) {
        mAnchor = anchor;
    }

    public void setUnread(int unread) {
        mUnread = unread;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(
                R.layout.item_message, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MessageViewHolder holder, int position) {
        final Message message = mItems.get(position);
        String msgType = null;
        // Holders are recycled, so views that only some branches show or hide are first set back
        // to a default; without this a follow button, "followed" label or level tag from an
        // earlier row could linger on this one.
        holder.divider.setVisibility(View.VISIBLE);
        holder.ivFollow.setVisibility(View.GONE);
        holder.tvFollowed.setVisibility(View.GONE);
        holder.ivFollow.setOnClickListener(null);
        holder.tvLevel.setVisibility(View.GONE);
        String user_name = message.getUserName();
        //family badge
        String badge = message.getUserBadge();
        int lv = message.getUserFamilyLevel();
        // The family badge is shown whenever the message has a non-empty badge, with the family
        // level; aggregated inbox rows hide it again further down.
        if(!TextUtils.isEmpty(badge)){
            holder.flLevel.setVisibility(View.VISIBLE);
            holder.flLevel.setLevelAndName(lv, badge);
        }else {
            holder.flLevel.setVisibility(View.GONE);
        }
        if (mDrawer) {
            // Drawer rows always show the sender's name and level and never show the unread count
            // or arrow; the thumbnail is hidden here and turned back on only for like and reward
            // entries.
            holder.tvName.setText(user_name);
            holder.tvCount.setVisibility(View.GONE);
            holder.ivArrow.setVisibility(View.GONE);
            holder.ivVideo.setVisibility(View.GONE);
            holder.tvLevel.setVisibility(View.VISIBLE);
            LevelTextUtils.setLevelText(holder.tvLevel, message.getUserLevel());
            if (message.isLikeType()) {
                AppHelper.loadAvatar(holder.ivImage, message.getUserAvatar());
                holder.ivMessageType.setImageResource(0);
                msgType = AppController.getAppContext().getResources().getString(R.string.msg_notify_like_your_works);
                AppHelper.loadVideoImage(holder.ivVideo, message.icon, message.video_id);
                holder.ivVideo.setVisibility(View.VISIBLE);
            }else if (message.isFollowType()) {
                AppHelper.loadAvatar(holder.ivImage, message.getUserAvatar());
                holder.ivMessageType.setImageResource(0);
                msgType = AppController.getAppContext().getResources().getString(R.string.msg_notify_follow_you);
                //这里更随用户信息动态
                if (message.isFollowUser()) {
                    holder.ivFollow.setVisibility(View.GONE);
                    holder.tvFollowed.setVisibility(View.VISIBLE);
                    holder.ivFollow.setOnClickListener(null);
                } else {
                    holder.ivFollow.setVisibility(View.VISIBLE);
                    holder.tvFollowed.setVisibility(View.GONE);
                    holder.ivFollow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            followUser(message.getUser(), holder.ivFollow,holder.tvFollowed);
                        }
                    });
                }
            }else if (message.isRewardType()) {
                AppHelper.loadAvatar(holder.ivImage, message.getUserAvatar());
                holder.ivMessageType.setImageResource(0);
                // Reward entries in the drawer show the server text in cont, while the inbox shows
                // a fixed string for the same type.
                msgType = message.cont;
                AppHelper.loadVideoImage(holder.ivVideo, message.icon, message.video_id);
                holder.ivVideo.setVisibility(View.VISIBLE);
            }
        }else {
            if (message.isLikeType()) {
                // Inbox rows for like, follow, reward and family use a fixed drawable in place of
                // an avatar. Comment and reply rows show the sender's avatar with a small type
                // badge in ivMessageType, and edit-recommend and system rows use the default
                // official image.
                holder.ivImage.setImageURI(AppHelper.getResPath(R.drawable.ic_message_like));
                holder.ivMessageType.setImageResource(0);
                msgType = AppController.getAppContext().getResources().getString(R.string.msg_notify_like_your_works);
            }else if (message.isCommentType()) {
                AppHelper.loadAvatar(holder.ivImage, message.getUserAvatar());
                holder.ivMessageType.setImageResource(R.drawable.ic_message_comment);
                msgType = message.reply;
            }else if (message.isCommentReplyType()) {
                AppHelper.loadAvatar(holder.ivImage, message.getUserAvatar());
                holder.ivMessageType.setImageResource(R.drawable.ic_message_reply);
                msgType = message.reply;
            }else if (message.isFollowType()) {
                holder.ivImage.setImageURI(AppHelper.getResPath(R.drawable.ic_message_follow));
                holder.ivMessageType.setImageResource(0);
                msgType = AppController.getAppContext().getResources().getString(R.string.msg_notify_follow_you);
            }else if (message.isEditRecommendType()) {
                holder.ivImage.setImageURI(AppHelper.getMessageOfficalDefault());
                holder.ivMessageType.setImageResource(R.drawable.ic_message_offical);
                msgType = AppController.getAppContext().getResources().getString(R.string.msg_notify_work_first_page);
            }else if (message.isSystemNotice()) {
                holder.ivImage.setImageURI(AppHelper.getMessageOfficalDefault());
                holder.ivMessageType.setImageResource(R.drawable.ic_message_offical);
                msgType = message.cont;
            }else if (message.isRewardType()) {
                holder.ivImage.setImageURI(AppHelper.getResPath(R.drawable.ic_message_reward));
                holder.ivMessageType.setImageResource(0);
                msgType = AppController.getAppContext().getResources().getString(R.string.msg_notify_reward_your_works);
            }else if (message.isFamilyType()) {
                holder.ivImage.setImageURI(AppHelper.getResPath(R.drawable.ic_message_family));
                holder.ivMessageType.setImageResource(0);
                msgType = message.reply;
            }else {
                // Any other type falls back to the sender's avatar with no badge and leaves
                // msgType null, so its message line shows no text.
                AppHelper.loadAvatar(holder.ivImage, message.getUserAvatar());
                holder.ivMessageType.setImageResource(0);
            }

            if (message.isFollowType() || message.isLikeType() || message.isRewardType()) {
                // Aggregated rows title the row as the name followed by the message_etc string,
                // and only the final character is tinted grey. Example: if fmt is 10 characters
                // long, the span covers index 9 to 10. These rows also show the unread count and
                // arrow and hide the family badge.
                String fmt = String.format("%s %s", user_name, mContext.getString(R.string.message_etc));
                SpannableString ssb = new SpannableString(fmt);
                ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#7f7f7f")), fmt.length()-1, fmt.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                holder.tvName.setText(ssb);
                showUnreadCount(holder.tvCount, message.unread);
                holder.ivArrow.setVisibility(View.VISIBLE);
                holder.flLevel.setVisibility(View.GONE);
            }else if(message.isFamilyType()) {
                holder.tvName.setText(R.string.msg_drawer_message_family);
                showUnreadCount(holder.tvCount, message.unread);
                holder.ivArrow.setVisibility(View.VISIBLE);
                holder.flLevel.setVisibility(View.GONE);
            }else {
                // Comment, reply, edit-recommend, system and unmatched rows name a single sender,
                // so they show the plain name and level with no count or arrow.
                holder.tvName.setText(user_name);
                holder.tvCount.setVisibility(View.GONE);
                holder.ivArrow.setVisibility(View.GONE);
                holder.tvLevel.setVisibility(View.VISIBLE);
                LevelTextUtils.setLevelText(holder.tvLevel, message.getUserLevel());
            }
            // Only comment, reply, edit-recommend and unmatched rows show a thumbnail, built from
            // message.icon and video_id.
            if (message.isFamilyType() || message.isFollowType() || message.isLikeType() || message.isSystemNotice() || message.isRewardType()) {
                holder.ivVideo.setVisibility(View.GONE);
            }else {
                AppHelper.loadVideoImage(holder.ivVideo, message.icon, message.video_id);
                holder.ivVideo.setVisibility(View.VISIBLE);
            }
        }
        // msgType can still be null here, for example for a comment entry in drawer mode where no
        // branch sets it, and then the message line shows no text.
        holder.tvMessageType.setText(msgType);
        holder.tvTime.setText(TimeUtils.getAccuracyTimePostStr(message.time));

        // Inbox rows for like, follow, reward and family show a fixed icon, so the avatar is made
        // non-clickable. Every other row's avatar opens the sender's user page, started from the
        // Activity context with request code 1007.
        if (!mDrawer && (message.isLikeType() || message.isFollowType() || message.isRewardType() || message.isFamilyType())) {
        	holder.ivImage.setClickable(false);
        } else {
        	holder.ivImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	AppHelper.toUserPage((Activity) mContext, message.getUser(), 1007);
                }
            });
        }
       
        // Row clicks depend on mode and type. In the drawer, only like, reward and follow entries
        // react: like and reward open the article's feed, follow opens the user page.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDrawer) {
                	if (message.isLikeType() || message.isRewardType()) {
                		AppHelper.toFeed(mContext, message.getArticle());
			        } else if (message.isFollowType()) {
			            //跳转到个人中心
			            AppHelper.toUserPage((Activity) mContext, message.getUser(), 1007);
			        }
                    
                }else {
                    if (message.isFamilyType()) {
                        // The unread count is cleared on the model and on the badge before the
                        // family screen opens, so the badge disappears without waiting for a
                        // rebind.
                        message.unread = 0;
                        showUnreadCount(holder.tvCount, message.unread);
                        Intent intent = new Intent(mContext, FamilyMessageActivity.class);
                        mContext.startActivity(intent);
                    }else if (message.isLikeType() || message.isFollowType() || message.isRewardType()) {
                        toDrawer(holder, message);
                    }else if (message.isCommentType() || message.isCommentReplyType()){
                        // The article object is marked with localDispatch "comment" before the
                        // feed is opened, which changes the Video returned by getArticle.
                        Video video = message.getArticle();
                        video.localDispatch = "comment";
                        AppHelper.toFeed(mContext, video);
                    }else if (message.isEditRecommendType()) {
                        AppHelper.toFeed(mContext, message.getArticle());
                    }else if (message.isSystemNotice()) {
                        // System notices act on redirect_type by exact, case-sensitive match; a
                        // type matching none of these branches does nothing on click.
                        if ("web".equals(message.redirect_type)) {
                            AppHelper.toOpenLocalWeb(mContext, message.redirect_id, message.redirect_title);
                        } else if ("live".equals(message.redirect_type)) {
                            AppServices.getInstance().getUserInfoProvider().toLive((Activity) mContext, message.redirect_id,
                                                                                   2L);
                        } else if ("liverule".equals(message.redirect_type)) {
                            AppHelper.toLiveSpecification(mContext);
                        } else if ("video".equals(message.redirect_type)) {
                            // The video target is built from redirect_id, parsed with Long.valueOf
                            // as a decimal long.
                            Video video = Video.newInstance(Long.valueOf(message.redirect_id));
                            AppHelper.toFeed(mContext, video);
                        } else if ("feedback".equals(message.redirect_type)) {
                            AppHelper.toFeedback(mContext);
                        } else if ("charge".equals(message.redirect_type)) {
                            AppServices.getInstance().getUserInfoProvider().toPay((Activity) mContext, 0);
                        } else if ("realname_done".equals(message.redirect_type)) {
                            // Each real-name branch fetches the current user, sets its verify
                            // codes, stores the user back with setUser and only then opens the
                            // result screen. The two failure types open the same screen and differ
                            // only in the first code passed.
                            User user = AppServices.getInstance().getUserInfoProvider().getUser();
                            user.setVerifyCode(2, 0);
                            AppServices.getInstance().getUserInfoProvider().setUser(user);
                            Intent intent = new Intent(mContext, AuthSuccessActivity.class);
                            mContext.startActivity(intent);
                        } else if ("realname_failed_2".equals(message.redirect_type)) {
                            User user = AppServices.getInstance().getUserInfoProvider().getUser();
                            user.setVerifyCode(4, 6);
                            AppServices.getInstance().getUserInfoProvider().setUser(user);
                            Intent intent = new Intent(mContext, AuthFailManualActivity.class);
                            mContext.startActivity(intent);
                        } else if ("realname_failed_3".equals(message.redirect_type)) {
                            User user = AppServices.getInstance().getUserInfoProvider().getUser();
                            user.setVerifyCode(5, 6);
                            AppServices.getInstance().getUserInfoProvider().setUser(user);
                            Intent intent = new Intent(mContext, AuthFailManualActivity.class);
                            mContext.startActivity(intent);
                        }
                    }
                }
            }
        });
    }

    /**
     * Clears the unread count on the model and on the badge, then opens the drawer activity with
     * this message's type under the "from" extra.
     */
    public void toDrawer(MessageViewHolder holder, Message message) {
        message.unread = 0;
        showUnreadCount(holder.tvCount, message.unread);
        Intent intent = new Intent(mContext, MessageDrawerActivity.class);
        intent.putExtra("from", message.type);
        mContext.startActivity(intent);
    }

    /**
     * Shows a positive count as decimal text and hides the badge for zero or less. Example: unread
     * 3 shows "3", while unread 0 leaves the badge gone.
     */
    public void showUnreadCount(TextView tvCount, int unread) {
        if (unread > 0) {
            tvCount.setText(""+unread);
            tvCount.setVisibility(View.VISIBLE);
        }else {
            tvCount.setVisibility(View.GONE);
        }

    }

    /**
     * Looks up every row view once, when the holder is created, so binding does no view searches.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {

        public SimpleDraweeView ivImage;
        public ImageView ivMessageType;
        public TextView tvName;
        public TextView tvMessageType;
        public TextView tvTime;
        public TextView tvLevel;
        public FamilyLevelView flLevel;
        public SimpleDraweeView ivVideo;
        public ImageView ivFollow;
        public TextView tvFollowed;
        public TextView tvAction;
        public TextView tvCount;
        public ImageView ivArrow;
        public View divider;

        public MessageViewHolder(View view) {
            super(view);
            ivImage = (SimpleDraweeView) view.findViewById(R.id.iv_image);
            ivMessageType = (ImageView) view.findViewById(R.id.iv_message_type);
            tvName = (TextView) view.findViewById(R.id.tv_name);
            tvLevel = (TextView) view.findViewById(R.id.tv_user_lv);
            flLevel = (FamilyLevelView) view.findViewById(R.id.fl_level);
            tvMessageType = (TextView) view.findViewById(R.id.tv_message_type);
            tvTime = (TextView) view.findViewById(R.id.tv_time);
            ivVideo = (SimpleDraweeView) view.findViewById(R.id.iv_video);
            ivFollow = (ImageView) view.findViewById(R.id.iv_follow);
            tvFollowed = (TextView) view.findViewById(R.id.tv_followed);
            tvAction = (TextView) view.findViewById(R.id.tv_action);
            tvCount = (TextView) view.findViewById(R.id.tv_count);
            ivArrow = (ImageView) view.findViewById(R.id.iv_arrow);
            divider = view.findViewById(R.id.divider);
        }
    }

    @Override
    public int getItemCount() {
        // Reads the size of the list passed to the constructor, so a null list is not accepted
        // here.
        return mItems.size();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mListener = listener;
    }

	/**关注或取消关注用户, 更新UI*/
	private void followUser(final User user, final ImageView img, final TextView tvFollowed) {
		// A null user or a negative id shows the failure toast and sends no request.
		if(user == null || user.id < 0) {
			ToastUtils.Short(R.string.msg_notify_follow_fail);
			return;
		}
		// The endpoint is picked from the follow state before it is flipped. The flag and the
		// views then change at once, ahead of the server reply. Example: a user not yet followed
		// gets USER_FOLLOW_NEW, is_follow becomes true, the button hides and "followed" shows.
		final String url = user.isFollow() ? ApiUrls.USER_UNFOLLOW_NEW : ApiUrls.USER_FOLLOW_NEW;
		user.is_follow = !user.is_follow;
		img.setVisibility(View.GONE);
		tvFollowed.setVisibility(View.VISIBLE);
		HttpClient.getInstance().post(url, new RequestCallback() {
			@Override
			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				// Follow requests send f_source and f_uid, while unfollow requests send unf_source
				// and unf_uid; both come from the user's origin and origin id turned into strings
				// by concatenation.
				if (url.equals(ApiUrls.USER_FOLLOW_NEW)) {
					params.put("f_source", "" + user.getOrigin());
					params.put("f_uid", "" + user.getOriginId());
				} else {
					params.put("unf_source", "" + user.getOrigin());
					params.put("unf_uid", "" + user.getOriginId());
				}
				return params;
			}

			@Override
			public void onSuccess(ApiResponse response) {
				super.onSuccess(response);
				// On success the button loses its click listener. The user goes to the follow
				// listener and to the app-wide follow cache.
				img.setOnClickListener(null);
				mFollowListener.restoreFollow(user);
				AppController.getInstance().updateFollowCache(user);
			}

			@Override
			public void onFailed(int code, String message) {
				// revert the optimistic follow state
				user.is_follow = !user.is_follow;
				// The follow button comes back with its click listener still set, so tapping it
				// calls followUser again.
				img.setVisibility(View.VISIBLE);
				tvFollowed.setVisibility(View.GONE);
			}
		});
	}

    public void setmFollowListener(MessageFragment.FollowListener followListener) {
        this.mFollowListener = followListener;
    }
}
