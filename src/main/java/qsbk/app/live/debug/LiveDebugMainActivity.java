/*
 * Shows a debug list fragment inside the activity's container; initData attaches it under a fixed
 * tag, which attachContentFragment uses so the fragment is added at most once.
 */
package qsbk.app.live.debug;

import android.support.v4.app.Fragment;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.live.R;

public class LiveDebugMainActivity extends BaseActivity {
	@Override
	protected int getLayoutId() {
		return R.layout.activity_debug_main;
	}

	@Override
	protected void initView() {

	}

	@Override
	protected void initData() {
		String fragmentTag = "livelist";
		attachContentFragment(LiveDebugListFragment.newInstance(), fragmentTag);
	}

	protected void attachContentFragment(Fragment fragment, String tag) {
		// If a fragment with this tag already exists, such as one the fragment manager restored
		// after the activity was recreated, nothing is added and the container never gets a second
		// copy.
		Fragment exitedFragment = getSupportFragmentManager().findFragmentByTag(tag);
		if (exitedFragment == null) {
			// commitAllowingStateLoss lets the add run even after state has been saved, at the
			// cost that this transaction may be missing after a restore.
			getSupportFragmentManager().beginTransaction()
			                           .add(R.id.container, fragment, tag)
			                           .commitAllowingStateLoss();
		}
	}
}
