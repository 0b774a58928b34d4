/*
 * Gives fragments the same getLayoutId, initView, initData pattern as BaseActivity. It inflates
 * the root view in onCreateView, keeps it in mRootView, and lets findViewById and $ search inside
 * it. Views are initialised and data loaded in onActivityCreated, once both the root view and the
 * host activity exist.
 */
package qsbk.app.core.ui.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the app's fragments: inflates getLayoutId in onCreateView, then calls initView and
 * initData once the activity is created, so subclasses can read their state before that.
 */
public abstract class BaseFragment extends Fragment {

    private View mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(getLayoutId(), container, false);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView runs before initData, matching BaseActivity, so data code can use the views it
        // sets up.
        initView();
        initData();
    }

    protected abstract int getLayoutId();

    protected abstract void initView();

    protected abstract void initData();

    public View findViewById(int id) {
        // Returns null before onCreateView has run, rather than throwing.
        return mRootView != null ? mRootView.findViewById(id) : null;
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T $(int id) {
        return (T) findViewById(id);
    }
}
