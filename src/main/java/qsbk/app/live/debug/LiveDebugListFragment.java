/*
 * Shows a list of debug screens and opens the chosen one. The list text comes from the
 * live_debug_entries string array. A tap picks the Activity class at the same position in SCREENS
 * and starts it, so the two lists must stay in the same order and have the same length.
 */
package qsbk.app.live.debug;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import qsbk.app.core.ui.base.BaseFragment;
import qsbk.app.live.R;
import qsbk.app.live.ui.NetworkConfigActivity;
import qsbk.app.live.ui.NetworkDiagnosisActivity;

/**
 * The list of the live debug screens; a tap opens one.
 */
public class LiveDebugListFragment extends BaseFragment {
    /**
     * Indexed by list position, so entry k of live_debug_entries opens SCREENS[k]. If the string
     * array has more entries than this array, tapping an extra row throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final Class<?>[] SCREENS = {LiveGiftAnimDebugActivity.class, NetworkConfigActivity.class,
            NetworkDiagnosisActivity.class};

    public static Fragment newInstance() {
        return new LiveDebugListFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.live_debug_list_fragment;
    }

    @Override
    protected void initView() {
    }

    @Override
    protected void initData() {
        ListView listView = $(R.id.list);
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.live_debug_entries)));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position is used directly as the index into SCREENS, with no bounds
                // check.
                startActivity(new Intent(getActivity(), SCREENS[position]));
            }
        });
    }
}
