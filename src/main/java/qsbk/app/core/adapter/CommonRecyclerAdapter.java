/*
 * Generic RecyclerView adapter base: subclasses supply a layout per view type, a view type per
 * position and the binding logic, while this class inflates item layouts and passes each bound
 * position's data to updateData. The inner holder caches child views by ID, so repeated lookups
 * while binding skip findViewById. getViewType feeds both getItemViewType and the type handed to
 * updateData, so the two always agree for a position.
 */
package qsbk.app.core.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * RecyclerView通用适配器
 *
 * @param <T> 单个数据的数据类型
 */
public abstract class CommonRecyclerAdapter<T> extends RecyclerView.Adapter<CommonRecyclerAdapter<T>.CommonViewHolder> {

    /**
     * 数据列表
     */
    protected List<T> mDatas;

    /**
     * 上下文
     */
    protected Context mContext;

    public class CommonViewHolder extends RecyclerView.ViewHolder {
        /**
         * 布局文件的根View
         */
        private View mConvertView;
        /**
         * 控件容器
         */
        private SparseArray<View> mViews;
        /**
         * position of item
         */
        protected int mPosition;

        public CommonViewHolder(Context context, View itemView, ViewGroup parent) {
            super(itemView);
            this.mConvertView = itemView;
            mViews = new SparseArray<>();
        }

        /**
         * 获取对应ID的控件
         *
         * @param viewId 控件ID
         * @return 目标view
         */
        public <X extends View> X getView(int viewId) {
            // On a cache miss the view is found under the root and then cached. A missing ID
            // caches null, so that lookup is retried every time. The cast to X is unchecked, so
            // asking for the wrong view class fails with ClassCastException at the caller.
            View view = mViews.get(viewId);
            if (view == null) {
                view = mConvertView.findViewById(viewId);
                mViews.put(viewId, view);
            }
            return (X) view;
        }

    }

    public CommonRecyclerAdapter(Context context, List<T> data) {
        this.mContext = context;
        this.mDatas = data;
    }

    @Override
    public CommonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches item views itself; passing parent
        // still lets the root's layout params be resolved.
        View itemView = LayoutInflater.from(mContext).inflate(getLayoutId(viewType), parent, false);
        return new CommonViewHolder(mContext, itemView, parent);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no binding happens.
        return mDatas != null ? mDatas.size() : 0;
    }

    @Override
    public void onBindViewHolder(CommonViewHolder holder, int position) {
        // mDatas is read live, so after changing the list the adapter must be notified before
        // positions are bound again.
        updateData(getViewType(position), holder, position, mDatas != null ? mDatas.get(position) : null);
    }

    @Override
    public int getItemViewType(int position) {
        return getViewType(position);
    }

    protected abstract int getLayoutId(int viewType);

    protected abstract int getViewType(int position);

    protected abstract void updateData(int viewType, CommonViewHolder holder, int position, T itemData);

}
