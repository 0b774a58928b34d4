/*
 * An InputFilter that limits a text field by weight: each character counts one, and a CJK
 * ideograph in the range 0x4E00 to 0x9FA5 counts two. When an edit would go past mMax, it keeps
 * the longest prefix of the new text that fits and shows the message.
 */
package qsbk.app.core.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Caps input at a length in which a Chinese character counts as two, and says so (the message
 * given) when more is typed.
 */
public class MaxLengthFilter implements InputFilter {
    private final int mMax;
    private final int mMessageResId;

    public MaxLengthFilter(int max, int messageResId) {
        mMax = max;
        mMessageResId = messageResId;
    }

    /** How many Chinese characters the text holds. */
    public static int getChineseCount(String text) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= 0x4e00 && c <= 0x9fa5) {
                count++;
            }
        }
        return count;
    }

    private static int weight(CharSequence text) {
        return text.length() + getChineseCount(text.toString());
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The text as it would stand with the replaced range from dstart to dend removed; room is
        // the weight that text leaves free.
        CharSequence kept = new StringBuilder(dest.subSequence(0, dstart)).append(dest.subSequence(dend, dest.length()));
        int room = mMax - weight(kept);
        CharSequence input = source.subSequence(start, end);
        if (weight(input) <= room) {
            // Null tells the framework to accept the input unchanged.
            return null;
        }
        ToastUtils.Short(mMessageResId);
        int used = 0;
        int i = 0;
        while (i < input.length()) {
            // Example: with max 10 and "ab中" kept (weight 4), room is 6, and typing "中文中a" (weight
            // 7) keeps "中文中". If room is already negative, nothing is kept.
            int w = getChineseCount(String.valueOf(input.charAt(i))) + 1;
            if (used + w > room) {
                break;
            }
            used += w;
            i++;
        }
        return input.subSequence(0, i);
    }
}
