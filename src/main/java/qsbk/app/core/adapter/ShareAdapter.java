/*
 * ListView/GridView adapter that draws ShareItem entries as icon-plus-title cells and reports
 * clicks by position to an optional listener. The item list is read directly on every call, so it
 * must be non-null, and changes to it need notifyDataSetChanged.
 */
package qsbk.app.core.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import qsbk.app.core.R;
import qsbk.app.core.model.ShareItem;

public class ShareAdapter extends BaseAdapter {
    public interface ShareItemListener {
        public void onShareItemClicked(int position);
    }

    private Context mContext;
    private List<ShareItem> mShareItems;
    private final ShareItemListener mListener;
    private boolean showText;

    public ShareAdapter(Context context, List<ShareItem> items, boolean showText, final ShareItemListener listener) {
        mContext = context;
        mShareItems = items;
        this.showText = showText;
        mListener = listener;
    }

    @Override
    public int getCount() {
        // A null list passed to the constructor makes this throw NullPointerException.
        return mShareItems.size();
    }

    @Override
    public Object getItem(int i) {
        return mShareItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the ID, so IDs do not stay with items when the list changes.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        if (null == convertView) {
            // The view is inflated without a parent, so the root layout params from item_share are
            // dropped. Recycled views are reused, which is why every field is set again below.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_share, null);
        }

        ShareItem item = mShareItems.get(position);

        TextView titleTv = (TextView) convertView.findViewById(R.id.title);
        titleTv.setText(item.title);
        // Visibility is set on every bind because a recycled view may come from any row.
        titleTv.setVisibility(showText ? View.VISIBLE : View.GONE);

        ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
        icon.setImageResource(item.iconResId);
        icon.setSelected(item.selected);

        // A fresh listener on each bind captures the current position rather than the row the
        // recycled view showed before. If the listener is null, clicks do nothing.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != mListener) {
                    mListener.onShareItemClicked(position);
                }
            }
        });
        return convertView;
    }
}
