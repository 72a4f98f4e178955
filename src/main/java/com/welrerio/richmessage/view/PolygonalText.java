/*
 * Lays out a list of text pieces, which may carry ImageSpan images, into wrapped lines and draws
 * them itself instead of using a Layout. Every setter stores its value and calls refresh, which
 * requests layout. onMeasure then runs measureAndSplitText, which turns each piece into
 * PureTextLine entries with an x start and a baseline y and records the total height. onDraw only
 * paints those stored lines, so drawing always reflects the last measure pass. Lines placed while
 * their top is above the bottom of mRect start to the right of mRect; later lines use the full
 * width. When the line limit is hit, the last line is cut with an ellipsis and mExceedLinesText is
 * set.
 */
package com.welrerio.richmessage.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class PolygonalText extends View {

    /**
     * Copied into mMaxLines only in init, so changing it affects views created afterwards, not
     * existing ones.
     */
    public static int MAX_LINE_COUNT = 10;
    private static final CharSequence ELLIPSIS_NORMAL = "\u2026";
    private static final CharSequence ELLIPSIS_TWO_DOTS = "\u2025";

    private static final char CHAR_NEW_LINE = '\n';
    private static final char CHAR_SPACE = ' ';
    private static final char CHAR_TAB = '\t';
    private static final char CHAR_DOT = '.';
    private static final char CHAR_COMMA = ',';
    private static final char CHAR_COLON = ':';
    private static final char CHAR_SEMICOLON = ';';
    /**
     * Equals the lowest code point isIdeographic accepts, so it serves as a cheap pre-check before
     * calling it.
     */
    private static final char CHAR_FIRST_CJK = '\u2E80';
    private static final char CHAR_SLASH = '/';
    private static final char CHAR_HYPHEN = '-';




    /**
     * One paint is shared by measuring and drawing, so size and color changes affect both once
     * refresh runs.
     */
    private final TextPaint mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Newline-free pieces built by setTextList; each piece always begins on a new line.
     */
    private ArrayList<CharSequence> mText;
    /**
     * Output of the last measure pass, read by onDraw.
     */
    private ArrayList<PureTextLine> mTextLines;
    /**
     * Only right and bottom are read during layout: lines are indented past right until the
     * running height reaches bottom.
     */
    private Rect mRect;

    /**
     * Only index 1 is used; it holds the total laid-out height in pixels.
     */
    private final int[] textSize = new int[2];
    /**
     * Number of lines placed when the running height first reached mRect's bottom, counting the
     * line that reached it; with an empty rect this becomes 1 after the first line.
     */
    private int mTopLineNumber;
    private int mMaxLines;
    /**
     * Height of the first image met in a measure pass; once set, every later line in that pass
     * uses it as its height if it is taller than the text line.
     */
    private int mSmilyHeight = 0;
    private String ENTER_FLAG = "\n";
    /**
     * True only when the last allowed line was actually shortened with an ellipsis.
     */
    private boolean mExceedLinesText = false;

    public PolygonalText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    public PolygonalText(Context context) {
        this(context, null);
    }

    public PolygonalText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init(Context context) {
        mText = new ArrayList<CharSequence>();
        mTextLines = new ArrayList<PolygonalText.PureTextLine>();
        mRect = new Rect();

        // A throwaway TextView supplies the platform's medium text size and default color.
        TextView tv = new TextView(context);
        tv.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_Medium);

        mPaint.setTextSize(tv.getTextSize());
        mPaint.setColor(tv.getTextColors().getDefaultColor());
        mPaint.setAntiAlias(true);

        mMaxLines = MAX_LINE_COUNT;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int size = mTextLines.size();
        for (int i = 0; i < size; i++) {
            PureTextLine line = mTextLines.get(i);
            line.draw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Per-pass results are reset here because measureAndSplitText only writes them as lines
        // are produced.
        mExceedLinesText = false;
        textSize[1] = 0;
        mTopLineNumber = 0;

        int maxWidth = 0;
        if (mText != null && mText.size() > 0) {
            // Chooses the piece with the most characters, not the widest in pixels, so "iii" wins
            // over "WW"; its desired width becomes the natural width of the view.
            int maxPosition = 0;
            int maxDesiredWidth = mText.get(0).length();
            for (int i = 1; i < mText.size(); i++) {
                int tempWidth = mText.get(i).length();
                if (tempWidth > maxDesiredWidth) {
                    maxPosition = i;
                    maxDesiredWidth = tempWidth;
                }
            }

            maxWidth = (int) Layout.getDesiredWidth(mText.get(maxPosition), mPaint);
            // The spec caps the wrap width, so an AT_MOST parent narrower than the text forces
            // wrapping.
            int size = resolveSize(maxWidth, widthMeasureSpec);

            measureAndSplitText(mText, size);
        }

        // Stays 0 when there is no text or the font has no height.
        int h = textSize[1];
        int specWidth = resolveSize(maxWidth, widthMeasureSpec);
        int specHeight = resolveSize(h, heightMeasureSpec);
        setMeasuredDimension(specWidth, specHeight);
    }

    private void measureAndSplitText(ArrayList<CharSequence> text, int maxWidthTemp) {
        mTextLines.clear();
        // Resetting here means an image height from an earlier pass cannot stretch lines of new
        // text.
        mSmilyHeight = 0;
        int offsetY = 0;
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        // Same value as getTextLineHeight; a degenerate font leaves mTextLines empty.
        int lineHeight = (int) (fm.bottom - fm.top);
        if (lineHeight < 1) {
            return;
        }

        int width;
        int offsetX;
        Rect r = new Rect(mRect);
        // Eight pixels separate text from the rect's right edge; an empty rect gives no gap and no
        // indent.
        int padding = 8;
        if (r.isEmpty()) {
            padding = 0;
        }
        width = maxWidthTemp - r.right - padding;
        offsetX = r.right + padding;

        boolean reachMax = false;
        for (CharSequence srcSeq : text) {
            int index = 0, len = srcSeq.length();
            HashMap<Integer, Integer> spansMap = getSpanHashPosition(srcSeq);
            while (index < len) {
                // The cap is tested only when more text remains, so text that fits exactly in
                // mMaxLines gets no ellipsis. The last character of the final line is replaced
                // rather than appended to, keeping the width roughly unchanged; a limit of 0 just
                // stops, and a negative limit never matches, so there is no cap.
                if (mTextLines.size() == mMaxLines) {
                    CharSequence lineStr = mMaxLines > 0 ? mTextLines.get(mMaxLines - 1).text : "";
                    if (lineStr.length() > 0) {
                        SpannableStringBuilder cs = new SpannableStringBuilder(lineStr.subSequence(0, lineStr.length() - 1));
                        cs.append(ELLIPSIS_NORMAL);
                        mExceedLinesText = true;
                        mTextLines.get(mMaxLines - 1).text = cs.subSequence(0, cs.length());
                    }
                    reachMax = true;
                    break;
                }
                int offset;
                // Image text needs getbreakSpan so that an image's placeholder characters are
                // never split; plain text uses breakText from the current index.
                if (spansMap.size() > 0) { // text that contain image
                    offset = getbreakSpan(srcSeq, index, len, width);
                } else {
                    offset = mPaint.breakText(srcSeq.toString().substring(index), true, width, null);
                }
                // Keeps the pixel-fit count so a hard cut can be used when no break point is
                // found.
                int savedoffset = offset;

                boolean foundSpecialCharactor = false;
                // Walks back from the first character that did not fit, testing the character that
                // would begin the next line. The walk stops at offset 1, so a line keeps at least
                // two characters before falling back to the hard cut.
                if (index + offset < len) { // if not at the line end, skip back to the word boundary
                    while (offset > 1) {
                        int j = index + offset;
                        // Positions mapped by getSpanHashPosition cover an image's start through
                        // its end, so a break just before, inside or just after an image is
                        // skipped.
                        if (spansMap.containsKey(j)) {
                            offset--;
                            continue;
                        }

                        char c = srcSeq.charAt(j);
                        if (c == CHAR_SPACE || c == CHAR_TAB) {
                            // Moving one forward leaves the space at the end of this line; if the
                            // space was the first character that did not fit, it begins the next
                            // line instead.
                            if (offset<savedoffset){
                                offset++;
                            }
                            foundSpecialCharactor = true;
                            break;
                        } else if ((c == CHAR_DOT || c == CHAR_COMMA || c == CHAR_COLON || c == CHAR_SEMICOLON)
                                && !(Character.isDigit(srcSeq.charAt(j - 1))
                                || ((j + 1 < len) && Character.isDigit(srcSeq.charAt(j + 1))))) {
                            if (offset < savedoffset) {
                                offset++;
                            }
                            foundSpecialCharactor = true;
                            break;
                        } else if ((c == CHAR_SLASH || c == CHAR_HYPHEN)
                                && !((j + 1 < len) && Character.isDigit(srcSeq.charAt(j + 1)))) {
                            if (offset < savedoffset) {
                                offset++;
                            }
                            foundSpecialCharactor = true;
                            break;
                        } else if ((c >= CHAR_FIRST_CJK)
                                && isIdeographic(c, false)
                                && isIdeographic(srcSeq.charAt(j - 1), true)) {
                            foundSpecialCharactor = true;
                            break;
                        }
                        offset--;
                    }
                }
                int end;
                if (foundSpecialCharactor) {
                    end = index + offset;
                } else {
                    end = index + savedoffset;
                }
                PureTextLine line = new PureTextLine();
                line.text = srcSeq.subSequence(index, end);
                line.x = offsetX;
                // fm.top is negative, so this baseline puts the top of the glyphs at offsetY.
                line.y = offsetY - (int) fm.top;

                // Text that is not Spannable is wrapped so its spans can be read.
                Spannable sp = line.text instanceof Spannable ? (Spannable) line.text : new SpannableStringBuilder(line.text);
                ImageSpan[] spans = sp.getSpans(0, sp.length(), ImageSpan.class);
                if (spans != null && spans.length > 0) {
                    if (mSmilyHeight == 0) {
                        mSmilyHeight = spans[0].getDrawable().getIntrinsicHeight();
                    }
                    // With an image taller than the text, the baseline is lowered so the image
                    // fits below offsetY; with a 60px image and descent 8 the baseline sits 52px
                    // below offsetY.
                    line.y = mSmilyHeight > lineHeight ? offsetY + mSmilyHeight - mPaint.getFontMetricsInt().descent : line.y;
                }
                mTextLines.add(line);
                index = end;

                // Example: with lineHeight 40 and an image height of 60 already recorded, each
                // later line advances 60 even if it has no image.
                offsetY += mSmilyHeight > lineHeight ? mSmilyHeight : lineHeight;
                // From here on lines use the full width at x 0; continue skips the indented reset
                // below.
                if (offsetY >= r.bottom) {
                    offsetX = 0;
                    width = maxWidthTemp;

                    if (mTopLineNumber == 0) {
                        mTopLineNumber = mTextLines.size();
                    }
                    continue;
                }
                offsetX = r.right + padding;
                width = maxWidthTemp - r.right - padding;
            }
            if (reachMax) {
                break;
            }
        }

        textSize[1] = offsetY;
    }

    /**
     * Returns how many characters from start fit in maxWidthTmp, re-measuring the whole prefix on
     * each step. Plain characters are added one at a time, but an image span is taken whole: with
     * an image over 2..5, moving from offset 2 jumps to 5 and measures 0..5. Text that is not
     * Spanned returns 0.
     */
    private int getbreakSpan(CharSequence srcSeq, int start, int end, int maxWidthTmp) {
        int len = 0;
        if ((srcSeq instanceof Spanned)) {
            Spanned spannable = (Spanned) srcSeq;
            ImageSpan[] spanns = spannable.getSpans(start, end, ImageSpan.class);
            int offset = start;
            for (int i = start; i < end; i++) {
                int tempOffset = offset + 1;
                for (ImageSpan iSpan : spanns) {
                    int startSpan = spannable.getSpanStart(iSpan);
                    int endSpan = spannable.getSpanEnd(iSpan);
                    // The scan stops at the first span that starts after tempOffset, so it depends
                    // on the span order getSpans returns.
                    if (tempOffset < startSpan) {
                        break;
                    }
                    if (tempOffset >= startSpan && tempOffset <= endSpan) {
                        tempOffset = endSpan;
                        break;
                    }
                }
                int spanContentOffset = (int) Layout.getDesiredWidth(srcSeq.subSequence(start, tempOffset), mPaint);

                if (spanContentOffset > maxWidthTmp) {
                    break;
                } else {
                    offset = tempOffset;
                    // An exact fit or reaching end stops early; otherwise the for loop's counter
                    // just bounds the number of steps.
                    if (spanContentOffset == maxWidthTmp) {
                        break;
                    } else if (tempOffset >= end) {
                        break;
                    }
                }
            }
            len = offset - start;
        }
        return len;
    }

    /**
     * Maps every index from each image's start to its end, inclusive, to that end. Callers read
     * only the key set and size, to tell whether a piece has images and to block breaks at those
     * indices.
     */
    private HashMap<Integer, Integer> getSpanHashPosition(CharSequence srcSeq) {
        HashMap<Integer, Integer> result = new HashMap<Integer, Integer>();
        if ((srcSeq instanceof Spanned)) {
            Spanned spannable = (Spanned) srcSeq;
            ImageSpan[] spanns = spannable.getSpans(0, spannable.length(), ImageSpan.class);
            ImageSpan span;
            int spanStart;
            int spanEnd;
            for (int i = 0; i < spanns.length; i++) {
                span = spanns[i];
                spanStart = spannable.getSpanStart(span);
                spanEnd = spannable.getSpanEnd(span);
                for (int j = spanStart; j <= spanEnd; j++) {
                    result.put(j, spanEnd);
                }
            }
            return result;
        }
        return result;
    }

    /**
     * One laid-out line: x is the left edge and y the baseline. It is an inner class so draw can
     * use the view's mPaint.
     */
    class PureTextLine {

        CharSequence text;

        int x;
        int y;

        @Override
        public String toString() {
            return "TextLine [text=" + text + ", x=" + x + ", y=" + y + "]";
        }

        void draw(Canvas c) {
            // Spans are found only when text is Spanned, so the Spanned casts below hold.
            Spannable sp = text instanceof Spannable ? (Spannable) text : new SpannableStringBuilder(text);
            ImageSpan[] spans = sp.getSpans(0, sp.length(), ImageSpan.class);
            if (spans.length != 0) {
                // Splits the line into text runs and images in span order, then draws them left to
                // right, advancing by the measured width of each run or the intrinsic width of
                // each image.
                int start = 0;
                ArrayList<Object> fragList = new ArrayList<Object>();
                for (int i = 0; i < spans.length; i++) {
                    ImageSpan imgSpan = spans[i];
                    int selectionStart = ((Spanned) text).getSpanStart(imgSpan);
                    int selectionEnd = ((Spanned) text).getSpanEnd(imgSpan);
                    if (start < selectionStart) {
                        fragList.add(text.subSequence(start, selectionStart));
                    }
                    fragList.add(imgSpan);
                    start = selectionEnd;
                }
                if (start < text.length()) {
                    fragList.add(text.subSequence(start, text.length()));
                }
                int xoffset = this.x;
                Paint.FontMetricsInt fmi = mPaint.getFontMetricsInt();
                for (Object fragment : fragList) {
                    if (fragment instanceof CharSequence) {
                        c.drawText((CharSequence) fragment, 0, ((CharSequence) fragment).length(), xoffset, this.y,
                                mPaint);
                        xoffset += mPaint.measureText((CharSequence) fragment, 0, ((CharSequence) fragment).length());
                    } else if (fragment instanceof ImageSpan) {
                        ImageSpan smily = (ImageSpan) fragment;
                        Drawable drawable = smily.getDrawable();
                        int width = drawable.getIntrinsicWidth();
                        int height = drawable.getIntrinsicHeight();
                        // The image's bottom sits at the font descent below the baseline, matching
                        // the lowered baseline chosen in measureAndSplitText.
                        int top = this.y - height + fmi.descent;
                        smily.draw(c, null, 0, 0, xoffset, top, this.y, this.y + fmi.descent, mPaint);
                        xoffset = xoffset + width;
                    }
                }
            } else {
                c.drawText(text, 0, sp.length(), x, this.y, mPaint);
            }
        }
    }

    public void setRect(Rect rect) {
        mRect.set(rect);
        refresh();
    }

    public Rect getRect() {
        return mRect;
    }

    /**
     * setRect re-copies the now empty rect into itself, so this resets the indent and triggers
     * refresh.
     */
    public void setRectEmpty() {
        mRect.setEmpty();
        setRect(mRect);
    }

    /**
     * Splits each piece on "\n": "a\nb" gives "a" and "b", and "a\n" gives "a" and an empty piece.
     * Empty pieces make no lines, so blank lines add no vertical space.
     */
    public void setTextList(ArrayList<CharSequence> text) {
        mText.clear();
        mTextLines.clear();

        for (CharSequence c : text) {
            String str = c.toString();
            int index_enter = str.indexOf(ENTER_FLAG);
            if (index_enter == -1) {
                mText.add(c);
                continue;
            }
            int start = 0;
            do {
                mText.add(c.subSequence(start, index_enter));
                start = index_enter + 1;
                index_enter = str.indexOf(ENTER_FLAG, start);
            } while (index_enter > 0);
            if (start <= str.length()) {
                mText.add(c.subSequence(start, str.length()));
            }
        }
        refresh();
    }

    public void setText(CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            // Empty text also clears the rect, so the next text starts unindented.
            setRectEmpty();
            setTextList(new ArrayList<CharSequence>());
        } else {
            ArrayList<CharSequence> temp = new ArrayList<CharSequence>();
            temp.add(text);
            setTextList(temp);
        }
    }

    /**
     * The bare float is taken as dip, not sp.
     */
    public void setTextSize(float size) {
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }

    public void setTextSize(int unit, float size) {
        mPaint.setTextSize(TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics()));
        refresh();
    }

    public void setTextColor(int color) {
        mPaint.setColor(color);
        refresh();
    }

    public int getTextLineHeight() {
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        return (int) (fm.bottom - fm.top);
    }

    /**
     * Counts characters without the newlines removed by setTextList.
     */
    public int getTextLength() {
        if (mText == null) {
            return 0;
        } else {
            int length = 0;
            for (CharSequence s : mText) {
                length += s.length();
            }
            return length;
        }
    }

    /**
     * Joins the pieces without their newlines, so "a\nb" comes back as "ab".
     */
    public String getTextStr() {
        if (mText != null) {
            StringBuilder sb = new StringBuilder();
            for (CharSequence s : mText) {
                sb.append(s);
            }
            return sb.toString();
        }
        return null;
    }

    public float getTextSize() {
        return mPaint.getTextSize();
    }

    /**
     * Meaningful only after a measure pass.
     */
    public int getTopLineNumber() {
        return mTopLineNumber;
    }

    public int getMaxLines() {
        return mMaxLines;
    }

    public void setMaxLines(int num) {
        this.mMaxLines = num;
        refresh();
    }

    /**
     * requestLayout makes onMeasure rebuild mTextLines; invalidate repaints them.
     */
    private void refresh() {
        requestLayout();
        invalidate();
    }

    /**
     * With includeNonStarters false, small kana, sound marks, iteration marks and similar
     * characters that should not begin a line are rejected; measureAndSplitText passes false for
     * the character after the break and true for the one before it.
     */
    private static final boolean isIdeographic(char c, boolean includeNonStarters) {
        if (c >= '\u2E80' && c <= '\u2FFF') {
            return true; // CJK, KANGXI RADICALS, DESCRIPTION SYMBOLS
        }
        if (c == '\u3000') {
            return true; // IDEOGRAPHIC SPACE
        }
        if (c >= '\u3040' && c <= '\u309F') { // Hiragana
            if (!includeNonStarters) {
                switch (c) {
                    case '\u3041': // small a
                    case '\u3043': // small i
                    case '\u3045': // small u
                    case '\u3047': // small e
                    case '\u3049': // small o
                    case '\u3063': // small tu
                    case '\u3083': // small ya
                    case '\u3085': // small yu
                    case '\u3087': // small yo
                    case '\u308E': // small wa
                    case '\u3095': // small ka
                    case '\u3096': // small ke
                    case '\u309B': // voiced sound
                    case '\u309C': // semi-voiced sound
                    case '\u309D': // iteration mark
                    case '\u309E': // voiced iteration mark
                        return false;
                }
            }
            return true;
        }
        if (c >= '\u30A0' && c <= '\u30FF') { // Katakana
            if (!includeNonStarters) {
                switch (c) {
                    case '\u30A0': // Katakana-Hiragana Double Hyphen
                    case '\u30A1': // small a
                    case '\u30A3': // small i
                    case '\u30A5': // small u
                    case '\u30A7': // small e
                    case '\u30A9': // small o
                    case '\u30C3': // small tu
                    case '\u30E3': // small ya
                    case '\u30E5': // small yu
                    case '\u30E7': // small yo
                    case '\u30EE': // small wa
                    case '\u30F5': // small ka
                    case '\u30F6': // small ke
                    case '\u30FB': // middle dot
                    case '\u30FC': // prolonged sound
                    case '\u30FD': // iteration mark
                    case '\u30FE': // voiced iteration mark
                        return false;
                }
            }
            return true;
        }
        if (c >= '\u3400' && c <= '\u4DB5') {
            return true; // CJK Ideograph Extension A
        }
        if (c >= '\u4E00' && c <= '\u9FBB') {
            return true; // CJK Ideograph
        }
        if (c >= '\uF900' && c <= '\uFAD9') {
            return true; // CJK Compatibility Ideograph
        }
        if (c >= '\uA000' && c <= '\uA48F') {
            return true; // Yi Syllables
        }
        if (c >= '\uA490' && c <= '\uA4CF') {
            return true; // Yi Radicals
        }
        if (c >= '\uFE62' && c <= '\uFE66') {
            return true; // Small Ideographic Variants
        }
        if (c >= '\uFF10' && c <= '\uFF19') {
            return true; // Narrow Number Variants
        }

        return false;
    }

    /**
     * Stays false for empty text even if the last measure set the flag.
     */
    public boolean isExceedLinesText(){
        return getTextLength() > 0 && mExceedLinesText;
    }
}
