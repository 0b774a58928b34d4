/*
 * Fixed, ordered list of video filters plus the helpers that convert between a stored key, a list
 * position and a filter object. A position is an index into FILTERS, so the order of the static
 * block is also the numbering. Inserting an entry shifts every later position. Keys are looked up
 * by exact string match, and anything unmatched falls back to position 0, "no filter". The last
 * chosen key is saved and read through PreferenceUtils.
 */
package qsbk.app.remix.model;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.ye.videotools.filter.BaseFilter;
import qsbk.app.ye.videotools.filter.BeautyBrightnessFilter;
import qsbk.app.ye.videotools.filter.BrannanFilter;
import qsbk.app.ye.videotools.filter.ColorMapFilter;
import qsbk.app.ye.videotools.filter.EarlybirdFilter;
import qsbk.app.ye.videotools.filter.InkwellFilter;
import qsbk.app.ye.videotools.filter.LomoFilter;
import qsbk.app.ye.videotools.filter.NashvilleFilter;
import qsbk.app.ye.videotools.filter.SexyFilter;
import qsbk.app.ye.videotools.filter.SutroFilter;
import qsbk.app.ye.videotools.filter.XproFilter;

/**
 * A video filter offered in the filter strip: a display name and the key (remark) stored with a
 * video. Position 0 is "no filter", for which getFilter gives null. The last chosen key is kept in
 * preferences and is what new videos start with.
 */
public class VideoFilterData {
    public static final String FILTER_NONE = "none";
    /**
     * Preference name under which the last chosen key is saved.
     */
    private static final String LAST_CHOOSED_FILTER = "lastChoosedFilter";

    /**
     * Filled once in the static block below and shared by all callers.
     */
    private static final List<VideoFilterData> FILTERS = new ArrayList<>();

    static {
        FILTERS.add(new VideoFilterData("Original", FILTER_NONE));
        FILTERS.add(new VideoFilterData("Classic", "colormap"));
        FILTERS.add(new VideoFilterData("Nashville", "nashville"));
        FILTERS.add(new VideoFilterData("Bright", "beautybrightness"));
        FILTERS.add(new VideoFilterData("Brannan", "brannan"));
        FILTERS.add(new VideoFilterData("Earlybird", "earlybird"));
        FILTERS.add(new VideoFilterData("Inkwell", "inkwell"));
        FILTERS.add(new VideoFilterData("Lomo", "lomo"));
        FILTERS.add(new VideoFilterData("Rosy", "sexy"));
        FILTERS.add(new VideoFilterData("Sutro", "sutro"));
        FILTERS.add(new VideoFilterData("Xpro", "xpro"));
    }

    public String name;
    public String remark;

    public VideoFilterData(String name, String remark) {
        this.name = name;
        this.remark = remark;
    }

    public static List<VideoFilterData> getSupportFilterList() {
        // Returns the shared list itself, so a caller that changes it changes the list for
        // everyone.
        return FILTERS;
    }

    /**
     * Position of the key in the list; an unknown or empty key is "no filter" at 0.
     */
    public static int getFilterId(String key) {
        for (int i = 0; i < FILTERS.size(); i++) {
            // equals on the stored key, so a null key never matches and gives 0.
            if (FILTERS.get(i).remark.equals(key)) {
                return i;
            }
        }
        return 0;
    }

    public static BaseFilter getFilter(Context context, String key) {
        // A key goes through its position, so an unknown key gives null the same way "none" does.
        // For example, "lomo" becomes 7, which creates a LomoFilter.
        return getFilter(context, getFilterId(key));
    }

    /**
     * A new filter object for the list position, with its textures loaded; null for "no filter"
     * or a position outside the list.
     */
    public static BaseFilter getFilter(Context context, int position) {
        // Position 0 and out-of-range positions return before any object is created.
        if (position <= 0 || position >= FILTERS.size()) {
            return null;
        }
        String key = FILTERS.get(position).remark;
        // Every call creates a new filter. The cases must match the keys in FILTERS, or that entry
        // falls to default and acts as no filter.
        switch (key) {
            case "colormap":
                return new ColorMapFilter(context);
            case "nashville":
                return new NashvilleFilter(context);
            case "beautybrightness":
                return new BeautyBrightnessFilter(context);
            case "brannan":
                return new BrannanFilter(context);
            case "earlybird":
                return new EarlybirdFilter(context);
            case "inkwell":
                return new InkwellFilter(context);
            case "lomo":
                return new LomoFilter(context);
            case "sexy":
                return new SexyFilter(context);
            case "sutro":
                return new SutroFilter(context);
            case "xpro":
                return new XproFilter(context);
            default:
                return null;
        }
    }

    public static String getLastChoosedFilter() {
        String key = PreferenceUtils.instance().getString(LAST_CHOOSED_FILTER, FILTER_NONE);
        // A stored empty string is treated as no filter, the same as a missing value.
        return TextUtils.isEmpty(key) ? FILTER_NONE : key;
    }

    public static void setLastChoosedFilter(String key) {
        // Saved as given. A key not in the list later maps back to position 0 through getFilterId.
        PreferenceUtils.instance().putString(LAST_CHOOSED_FILTER, key);
    }
}
