/*
 * Loads a song's hot videos from the server, page by page, into the pager's shared item list.
 * loadData reads the song id and forces a refresh. The refresh and load-more hooks reset or
 * advance the page number and the cursor that getRequestParams sends. onRequestSuccess clears the
 * list on page one, appends any returned feeds and stores the cursor for the next request.
 */
package qsbk.app.remix.ui.feed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.adapter.MusicBattlePagerAdapter;
import qsbk.app.remix.ui.adapter.VideoPagerAdapter;

public class MusicBattleFragment extends BaseVideoFragment {
    private String mSongId;
    /**
     * One-based page number. When it is 1, onRequestSuccess treats the response as a refresh and
     * clears mItems first.
     */
    private int mIndex = 1;
    /**
     * Cursor sent as "last". It is zero after a refresh, then either the server's "last" value or
     * the id of the final item.
     */
    private long mLast = 0;

    public static Fragment newInstance(String songId) {
        Bundle args = new Bundle();
        args.putString("songId", songId);
        MusicBattleFragment fragment = new MusicBattleFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected VideoPagerAdapter createAdapter(FragmentManager fm) {
        // The pages share mItems with this fragment, so every change to mItems here is followed by
        // notifyDataSetChanged.
        return new MusicBattlePagerAdapter(getChildFragmentManager(), mItems);
    }

    @Override
    protected void loadData() {
        Bundle bundle = getArguments();
        if(bundle != null) {
            // The song id must be read before forceRefresh, because getRequestParams sends it as
            // "song_id".
            mSongId = bundle.getString("songId");
        }
        forceRefresh();
    }

    @Override
    protected String getRequestUrl() {
        return ApiUrls.MUSIC_DETAIL_HOT_VIDEO;
    }

    @Override
    protected void setLoadMoreRequestParams() {
        mIndex++;
    }

    @Override
    protected void setRefreshRequestParams() {
        mIndex = 1;
        mLast = 0;
    }

    @Override
    protected void onRequestSuccess(ApiResponse apiResponse) {
        if(mIndex == 1) {
            mItems.clear();
            notifyDataSetChanged();
        }
        List<Video> list = apiResponse.getListResponse("feeds", new TypeToken<List<Video>>(){});
        // A missing or empty list ends paging: hasMore becomes false and nothing is appended.
        hasMore = list != null && list.size() > 0;
        if(hasMore) {
            mItems.addAll(list);
            notifyDataSetChanged();
        }
        // For example, if the server sends last=0 and the final item has id 345, the next request
        // sends last=345.
        long last = apiResponse.getSimpleDataLong("last");
        if(last > 0) {
            mLast = last;
        } else {
            mLast = getLastArticleTimestamp();
        }
    }

    @Override
    protected Map<String, String> getRequestParams() {
        Map<String, String> params = new HashMap<>();
        params.put("last", "" + mLast);
        params.put("page", "" + mIndex);
        params.put("song_id", mSongId);
        return params;
    }

    private long getLastArticleTimestamp() {
        if(mItems != null && mItems.size() > 0) {
            Video article = mItems.get(mItems.size() - 1);
            if(article != null && article.id > 0) {
                return article.id;
            }
        }
        return 0;
    }
}
