/*
 * Shows lyrics over a view: the current line in a larger highlight paint, followed by later lines
 * in white that fades line by line. loadLyric parses a lyric source, records each line's start
 * time and an optional start offset, rebuilds the word list through init, and focuses the line
 * nearest the offset via reindexWordTime. During playback, setProgress receives elapsed
 * milliseconds and moves the highlight as each start time is reached. onDraw then redraws from
 * that line.
 */
package qsbk.app.remix.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.remix.R;
import qsbk.app.remix.util.lyric.Lyric;
import qsbk.app.remix.util.lyric.LyricParser;

public class WordView extends TextView {
    private static final String TAG = WordView.class.getSimpleName();

    private Lyric mLyric;
    private TextPaint mLoseFocusPaint;
    private TextPaint mOnFocusePaint;
    /**
     * Text of each lyric line, in the same order as mTimeList, filled by init from mLyric.
     */
    private List<String> mWordsList = new ArrayList<String>();
    /**
     * Horizontal center of the view; with center-aligned paints, each line is drawn around this x.
     */
    private float mX = 0;
    private float mBeginY = 0;
    private float mY = 0;

    /**
     * Position in mWordsList of the highlighted line.
     */
    private int mIndex = 0;
    /**
     * Vertical step in pixels for each wrapped text line, read from a dimension resource.
     */
    private int DY;
    /**
     * Maximum number of text lines to draw, counting wrapped lines and the focused line; 0 means
     * no limit.
     */
    private int mLineNum = 0;
    /**
     * Alpha drop per following line; even the first line after the focus loses one step.
     */
    private int alphaValueDiff = 20;

    private StaticLayout mStaticLayout;
    private int mLineLength;

    /**
     * start time of each lyric sentence
     */
    private List<Long> mTimeList = new ArrayList<Long>();
    /**
     * Index in mTimeList of the next line that setProgress waits for.
     */
    private int mTimeIndex = 0;
    /**
     * Offset in ms added to the playback position, taken from loadLyric's startTime.
     */
    private long mStartTime = 0;
    private boolean mHasLrcText = false;
    /**
     * Lead time in ms: a line is highlighted this long before its start time.
     */
    private int refreshWordViewIntervalTime = 100;

    public WordView(Context context) {
        super(context);
        init();
    }

    public WordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WordView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int heightLines = 0;
        int line = 0;
        // When mIndex is past the end of the list, no lines are drawn.
        if (mIndex < mWordsList.size()) {
            String focusedLyric = mWordsList.get(mIndex);
            // A new layout is built at each draw. Lines longer than mLineLength wrap, and each
            // wrapped line adds DY to the next step.
            mStaticLayout = new StaticLayout(focusedLyric, mOnFocusePaint, mLineLength, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
            heightLines = DY * mStaticLayout.getLineCount();
            canvas.translate(mX, mBeginY);
            mStaticLayout.draw(canvas);
            line += mStaticLayout.getLineCount();
        }
        int alphaValue = alphaValueDiff;
        int size = mWordsList.size();
        for (int i = mIndex + 1; i < size; i++) {
            // With a step of 20 the following lines get alpha 235, 215, 195; with a step of 50
            // they get 205, 155, 105.
            mLoseFocusPaint.setColor(Color.argb(255 - alphaValue, 255, 255, 255));
            mStaticLayout = new StaticLayout(mWordsList.get(i), mLoseFocusPaint, mLineLength, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
            // Translations add up on the canvas, so each line moves down by the previous line's
            // height (DY × its line count).
            canvas.translate(0, heightLines);

            heightLines = DY * mStaticLayout.getLineCount();
            mStaticLayout.draw(canvas);
            alphaValue = alphaValue + alphaValueDiff;
            line += mStaticLayout.getLineCount();
            // With mLineNum 3 and single-line entries, the focus counts 1, two more lines reach 3,
            // and the loop stops.
            if (mLineNum != 0 && line >= mLineNum) {
                break;
            }

        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mX = w * 0.5F;
        mY = h;
        // The focused line starts 40 dp from the top.
        mBeginY = DisplayUtils.dp2Px(40);
    }

    @SuppressLint("SdCardPath")
    public void init() {
        setFocusable(true);

        this.mIndex = 0;
        DY = getResources().getDimensionPixelSize(R.dimen.lrc_text_space);
        mWordsList.clear();
        if (mLyric != null) {
            for (Lyric.Sentence sentence : mLyric.sentenceList) {
                mWordsList.add(sentence.content);
            }
        }
        mLoseFocusPaint = new TextPaint();
        mLoseFocusPaint.setAntiAlias(true);
        mLoseFocusPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.lrc_text_size));
        mLoseFocusPaint.setShadowLayer(3.0F, 0.0F, 3.0F, getResources().getColor(R.color.black_translucent));
        // -1 is opaque white; onDraw overrides this color per line anyway.
        mLoseFocusPaint.setColor(-1);
        mLoseFocusPaint.setTypeface(Typeface.SERIF);
        mLoseFocusPaint.setTextAlign(Paint.Align.CENTER);
        mOnFocusePaint = new TextPaint();
        mOnFocusePaint.setAntiAlias(true);
        mOnFocusePaint.setColor(getResources().getColor(R.color.yellow));
        mOnFocusePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.lrc_text_size_focus));
        mOnFocusePaint.setShadowLayer(3.0F, 0.0F, 3.0F, getResources().getColor(R.color.black_translucent));
        mOnFocusePaint.setTypeface(Typeface.SERIF);
        mOnFocusePaint.setTextAlign(Paint.Align.CENTER);

        // Wrap width for every line, 320 dp.
        mLineLength = DisplayUtils.dp2Px(320);

    }

    public void setIndex(int index) {
        this.mIndex = index;
    }

    public void setLyrics(Lyric list) {
        this.mLyric = list;
    }

    public void setLrcLineNum(int num) {
        mLineNum = num;
        // With 0, all following lines are drawn with a 20-step fade; any other count uses a
        // steeper 50-step fade.
        if (num == 0) {
            setAlphaValue(20);
        } else {
            setAlphaValue(50);
        }

    }

    public void setAlphaValue(int value) {
        alphaValueDiff = value;
    }

    public boolean isLyricVaild() {
        // True only when a lyric is loaded and both the time list and the word list hold entries.
        return (mTimeList != null && !mTimeList.isEmpty() && mLyric != null && mWordsList != null && !mWordsList.isEmpty());
    }

    public void setProgress(long millisecond) {
        // Example: start offset 5000, elapsed 2000, lead 100, next line at 7050. Since 7000 >
        // 6950, that line is shown and mTimeIndex moves on. At most one line advances per call, so
        // a large jump catches up over several calls.
        long curPos = millisecond + mStartTime;
        if (mTimeIndex < mTimeList.size() && curPos > mTimeList.get(mTimeIndex) - refreshWordViewIntervalTime) {
            Logger.d(TAG, "refresh wordview curPos:" + curPos + ", mTimeIndex:" + mTimeIndex + ", time:" + mTimeList.get(mTimeIndex) + ", start:" + mStartTime);
            setIndex(mTimeIndex);
            invalidate();
            mTimeIndex++;
        }
    }

    public void setRefreshInterval(int interval) {
        this.refreshWordViewIntervalTime = interval;
    }

    public void loadLyric(String url, String startTime) {
        try {
            mTimeList.clear();
            mStartTime = 0;
            // Parse errors land in the catch block, which clears the lyric and hides the view.
            mLyric = LyricParser.parseLyric(url);
            if (mLyric != null) {
                for (Lyric.Sentence sentence : mLyric.sentenceList) {
                    mTimeList.add(sentence.fromTime);
                }
                if (!TextUtils.isEmpty(startTime)) {
                    mStartTime = LyricParser.parseTime(startTime, mLyric);
                    // A parseTime result of -1 is treated as no offset.
                    mStartTime = mStartTime != -1 ? mStartTime : 0;
                }
                setLyrics(mLyric);
                init();
            }

            // When no lyric was parsed, the time list stays empty, so reindexWordTime below hides
            // the view.
            mHasLrcText = !mTimeList.isEmpty();
            reindexWordTime(mStartTime);
        } catch (Exception e) {
            e.printStackTrace();
            mLyric = null;
            setVisibility(View.INVISIBLE);
        }

    }

    public long getStartTime() {
        return mStartTime;
    }

    public void reindexWordTimeOnRecording(long span) {
        // The recording position is measured from the lyric's start offset.
        reindexWordTime(mStartTime + span);
    }

    /**
     * Focuses the line whose start time is nearest to time, or hides the view when there is no
     * lyric text. With starts 0, 3000 and 6000: time 4000 picks 3000 (1000 away versus 2000); time
     * 4500 is a tie and picks the later line, 6000; time 7000 is past the last start and picks the
     * last line.
     */
    public void reindexWordTime(long time) {
        if (!mHasLrcText) {
            setVisibility(View.INVISIBLE);
        } else {
            mTimeIndex = 0;
            if (mTimeList.size() > 0) {
                long lastTime = 0;
                for (int i = 0; i < mTimeList.size(); i++) {
                    lastTime = mTimeList.get(i);
                    if (lastTime >= time) {
                        if (i > 0) {
                            long preTime = mTimeList.get(i - 1);
                            long pre = Math.abs(preTime - time);
                            long next = Math.abs(lastTime - time);
                            if (pre < next) {
                                mTimeIndex = i - 1;
                            } else {
                                mTimeIndex = i;
                            }
                        } else {
                            mTimeIndex = i;
                        }

                        break;
                    }

                }
                if (time > lastTime) {
                    mTimeIndex = mTimeList.size() - 1;
                }
            }
            setIndex(mTimeIndex);
            requestLayout();
            setVisibility(View.VISIBLE);
        }
    }

    public void reset() {
        // Clears the lyric, both lists and both indexes; mStartTime and mHasLrcText keep their
        // values.
        mLyric = null;
        if (mTimeList != null) {
            mTimeList.clear();
        }
        if (mWordsList != null) {
            mWordsList.clear();
        }
        mIndex = 0;
        mTimeIndex = 0;
    }
}
