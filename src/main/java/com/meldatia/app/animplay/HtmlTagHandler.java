/*
 * Html.fromHtml tag handler that turns each <hr> into three inserted characters covered by an
 * HrSpan of the configured stroke width. Other tags are ignored here.
 */
package com.meldatia.app.animplay;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;

import org.xml.sax.XMLReader;

/**
 * Adds support for the <hr> tag to {@link Html#fromHtml(String)}.
 */
public class HtmlTagHandler implements Html.TagHandler {

    private int strokeWidthPx;

    public HtmlTagHandler(int strokeWidthPx) {
        super();
        this.strokeWidthPx = strokeWidthPx;
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equals("hr")) {
            handleHrTag(opening, output);
        }
    }

    private void handleHrTag(boolean opening, Editable output) {
        // The opening call inserts "\n-\n" so the rule gets its own line and something to span.
        // The closing call then spans the last three characters, which assumes nothing was
        // appended between the two calls, as holds for an empty <hr>.
        if (opening) {
            output.insert(output.length(), "\n-\n");
        } else {
            output.setSpan(new HrSpan(strokeWidthPx), output.length()-3, output.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
