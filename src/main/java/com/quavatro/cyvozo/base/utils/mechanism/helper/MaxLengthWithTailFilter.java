/*
 * Input filter that caps an editable text at a set number of chars, appending a tail string
 * (default "...") to the part of an insertion that gets cut.
 */
package com.quavatro.cyvozo.base.utils.mechanism.helper;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * 限定最多输入多少个字符，支持尾单字符或者字符串，表情字符组合
 */
public class MaxLengthWithTailFilter implements InputFilter {
    private final int mMaxLength;
    private final String mTailString;

    public MaxLengthWithTailFilter(final int maxlength) {
        this(maxlength, "...");
    }

    public MaxLengthWithTailFilter(final int maxlength, final String tail) {
        mMaxLength = maxlength;
        mTailString = tail;
    }

    @Override
    public CharSequence filter(final CharSequence source, final int start, final int end, final Spanned dest, final int dstart, final int dend) {
        // Length of the existing text once the range being replaced is removed; mLeftLength is the
        // room left for the new source.
        final int mLength = dest.length() - (dend - dstart);
        final int mLeftLength = mMaxLength - mLength;

        // Returning "" rejects the insertion and null keeps it whole. Example: max 10, dest length
        // 8, inserting "abcde": room 2 is less than 5, so "ab" plus the tail is returned.
        if (mLeftLength <= 0) {
            return "";
        } else if (mLeftLength >= (end - start)) {
            return null;
        } else {
            int index = start + mLeftLength;
            // Backs off one char if the cut would split a surrogate pair; if that leaves nothing
            // before start, the insertion is rejected.
            index = (Character.isHighSurrogate(source.charAt(index - 1))) ? index - 1 : index;
            return (index == start) ? "" : (source.subSequence(start, index).toString() + mTailString);
        }
    }
}
