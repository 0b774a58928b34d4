/*
 * Shows a pager over a user's videos handed over through AppController's temporary feed slot,
 * starting at the position from the intent. It finishes at once if that list is empty or the
 * position or user id is negative. A deletion result (1005) is passed on to its own caller, and
 * every other result goes to the hosted fragment.
 */
package qsbk.app.remix.ui.feed;

import android.content.Intent;

import java.util.List;

import qsbk.app.remix.AppController;
import qsbk.app.remix.model.Video;

public class UserVideoActivity extends BaseVideoDetailActivity
{
  private String     TAG_USER_VIDEO = "user_video";

  private List<Video> mItems;
  private int         mPosition;
  private int         mPage;
  private long        mUserId;

  @Override
  protected void initData() {
    Intent intent = getIntent();
    if (intent != null) {
      mPosition = intent.getIntExtra("position", 0);
      mPage = intent.getIntExtra("page", 0);
      mUserId = intent.getLongExtra("userId", 0);
    }

    // Only position, page and user id travel in the intent; the list comes from the shared slot
    // filled by the launching screen.
    mItems = AppController.getInstance().getTempCachedFeeds();
    if(mItems==null||mItems.size()==0||mPosition<0||mUserId<0){
      finish();
      return;

    }
    UserVideoFragment fragment = UserVideoFragment.newInstance(mUserId,mPosition,mPage);

    attachContentFragment(fragment , TAG_USER_VIDEO);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Result 1005 means a video was deleted; it is passed up with the same "deleteArticle" extra
    // and this screen closes.
    if (resultCode == 1005) {
      Intent intent = new Intent();
      intent.putExtra("deleteArticle", data.getSerializableExtra("deleteArticle"));
      setResult(1005, intent);
      finish();
    } else {
      BaseArticleFragment fragment = (BaseArticleFragment) getSupportFragmentManager().findFragmentByTag(TAG_USER_VIDEO);
      if (fragment != null) {
        fragment.onActivityResult(requestCode, resultCode, data);
      }
    }
  }
}
