package qsbk.app.ye.videotools.recorder;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the media library's SegmentInfo: the state of a recording (the duration of each
 * recorded segment, in ms) that MediaRecorder hands out on stop and takes back to record on into
 * the same segment files.
 */
public class SegmentInfo implements Parcelable {
    final long[] mDurations;

    SegmentInfo(long[] durations) {
        mDurations = durations;
    }

    protected SegmentInfo(Parcel in) {
        mDurations = in.createLongArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLongArray(mDurations);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SegmentInfo> CREATOR = new Creator<SegmentInfo>() {
        @Override
        public SegmentInfo createFromParcel(Parcel in) {
            return new SegmentInfo(in);
        }

        @Override
        public SegmentInfo[] newArray(int size) {
            return new SegmentInfo[size];
        }
    };
}
