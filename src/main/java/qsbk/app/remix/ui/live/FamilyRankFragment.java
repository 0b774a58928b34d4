/*
 * Handles a repeated tap on the family ranking tab. If the list is at its top or empty, the tap
 * refreshes it; otherwise the list scrolls back toward the first item.
 */
package qsbk.app.remix.ui.live;

import qsbk.app.remix.ui.MainActivity;

public class FamilyRankFragment extends qsbk.app.live.ui.family.FamilyRankFragment implements MainActivity.TabClickListener {
    @Override
    public void onTabClick() {
        if ((mLinearLayoutManager != null && mLinearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0) || mItems.isEmpty()) {
            forceRefresh();
        } else if (mRecyclerView != null) {
            if (mLinearLayoutManager.findFirstCompletelyVisibleItemPosition() > 12) {
                mRecyclerView.smoothScrollToPosition(12);
            }
            mRecyclerView.smoothScrollToPosition(0);
        }
    }
}
