/*
 * Shows a list of comments, one row per Comment, each with avatar, name, time and text that may
 * start with a colored "reply to" prefix. Name and prefix colors come from getColor, which
 * compares a user id with the owner id given to the constructor and with the signed-in account.
 * updateData binds one recycled row at a time, so every view it touches is reset on each bind. Row
 * clicks reach the listener set with setOnItemClickLitener, which must be set before rows are
 * bound for them to get click handlers.
 */
package qsbk.app.remix.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

import qsbk.app.core.adapter.CommonRecyclerAdapter;
import qsbk.app.core.utils.TimeUtils;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Comment;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppHelper;
import qsbk.app.remix.util.EmoticonUtils;

public class CommentAdapter extends CommonRecyclerAdapter {

    /**
     * User id that gets the owner color in getColor; 0 until the constructor sets it.
     */
    private long mOwnerId = 0;

    public CommentAdapter(Context context, long ownerId, ArrayList<Comment> data) {
        super(context, data);
        mOwnerId = ownerId;
    }

    @Override
    protected int getLayoutId(int viewType) {
        return R.layout.item_comment;
    }

    @Override
    protected int getViewType(int position) {
        return 0;
    }

    @Override
    protected void updateData(int viewType, final CommonViewHolder holder, int position, Object data) {
        final Context context = mContext;
        final Comment comment = (Comment) data;

        // A comment with zero id, zero time and empty content is treated as blank, and the row is
        // not bound at all.
        if (comment.id == 0 && comment.created_at == 0 && TextUtils.isEmpty(comment.content))
            return;

        SimpleDraweeView imageView = (SimpleDraweeView) holder.getView(R.id.avatar);
        TextView nameTv = (TextView) holder.getView(R.id.live_name);
        TextView contentTv = (TextView) holder.getView(R.id.comment);
        TextView timeTv = (TextView) holder.getView(R.id.time);

        AppHelper.loadAvatar(imageView, comment.author.headurl);

        nameTv.setText(comment.author.name);
        nameTv.setTextColor(getColor(comment.author.id));
        if ("reward".equals(comment.type)) {
            contentTv.setTextColor(context.getResources().getColor(R.color.color_FFC400));
        } else {
            contentTv.setTextColor(context.getResources().getColor(R.color.transparent_60_percent_white));
        }
        // The reply branch builds the text with append, so a recycled row's old text must be
        // cleared first or the texts would pile up.
        contentTv.setText("");

        if (comment.reply_to == null || TextUtils.isEmpty(comment.reply_to.name)) {
            contentTv.setText(EmoticonUtils.getText(comment.content, contentTv.getTextSize()));
        } else {
            String prefixString = AppController.getAppContext().getString(R.string.comment_reply_to);
            // Only the name is colored: with a prefix of length 4 and name "Amy", the span covers
            // indices 4 to 7, leaving the prefix and the ": " after the name uncolored.
            SpannableString spannableString = new SpannableString(prefixString + comment.reply_to.name + ": ");
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(getColor(comment.reply_to.id));
            int index = prefixString.length();
            int length = comment.reply_to.name.length();
            spannableString.setSpan(colorSpan, index, index + length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            contentTv.append(spannableString);

            contentTv.append(EmoticonUtils.getText(comment.content, contentTv.getTextSize()));
        }

        timeTv.setText(TimeUtils.getTimePostStr(comment.created_at));
        // The cast means the adapter's context must be an Activity, or tapping an avatar throws
        // ClassCastException.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.toUserPage((Activity) context, comment.author);
            }
        });

        // Handlers are attached only when a listener already exists; a listener set after a row is
        // bound has no effect on that row until it is bound again.
        if (mOnItemClickLitener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, not captured from bind, so it stays
                    // right after rows move.
                    int pos = holder.getLayoutPosition();
                    mOnItemClickLitener.onItemClick(holder.itemView , pos);
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int pos = holder.getLayoutPosition();
                    mOnItemClickLitener.onItemLongClick(holder.itemView, pos);
                    // Returning true consumes the long press, so no normal click follows it.
                    return true;
                }
            });
        }

    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an item's id changes when rows are inserted or removed before
        // it.
        return position;
    }

    /**
     * The checks run in order, so the owner color wins even when the owner is also the signed-in
     * user; everyone else gets white.
     */
    private int getColor(long userId) {
        int color;
        if (mOwnerId == userId) {
            color = Color.parseColor("#fcbc0e");
        } else if (isSelf(userId)) {
            color = Color.parseColor("#569aff");
        } else {
            color = mContext.getResources().getColor(R.color.white);
        }
        return color;
    }

    private boolean isSelf(long userId) {
        return AccountManager.getInstance().getUserId() == userId;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    private OnItemClickListener mOnItemClickLitener;

    public void setOnItemClickLitener(OnItemClickListener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }
}
