/*
 * Indents the first `lines` lines of a paragraph by `margin` and leaves later lines flush; the
 * span draws nothing in that margin.
 */
package de.evrizo.im.util;

import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

@TargetApi(8)
public class ChatMessageLeadingMarginSpan2 implements LeadingMarginSpan.LeadingMarginSpan2 {

    private int margin;

    private int lines;


    public ChatMessageLeadingMarginSpan2(int lines, int margin) {
        this.margin = margin;
        this.lines = lines;
    }

    public int getLeadingMargin(boolean first) {
        return (first ? margin : 0);
    }

    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir,
                                  int top, int baseline, int bottom,
                                  CharSequence text, int start, int end,
                                  boolean first, Layout layout) {
    }

    public int getLeadingMarginLineCount() {
        return lines;
    }
}
