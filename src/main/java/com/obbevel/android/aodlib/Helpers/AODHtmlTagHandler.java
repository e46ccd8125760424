/*
 * Html.fromHtml calls handleTag once at the opening and once at the closing of each tag it does
 * not handle itself. This handler keeps a stack of open lists across those calls, so nested lists
 * get their own numbers. Opening a list records the output offset where its content starts.
 * Closing an ordered list turns the BulletSpans found from that offset into numbers, while an
 * opening li appends its number or bullet straight away.
 */
package com.obbevel.android.aodlib.Helpers;

import android.text.Editable;
import android.text.Html;
import android.text.style.BulletSpan;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;

/**
 * Handles the list tags that Html.fromHtml leaves to a tag handler. The items of an ordered list
 * are numbered "1. ", "2. "... and every list starts on a new line. Html passes "li" on only
 * before Android 7; there an item of an unordered list gets a bullet and each item its own line.
 * From Android 7 Html makes each "li" a bulleted paragraph itself, and the bullets of an ordered
 * list's own items are replaced with their numbers when the list closes.
 * One handler keeps the state of the lists open in one piece of html.
 */
public class AODHtmlTagHandler implements Html.TagHandler {

    /**
     * Prefix for an item of an unordered list, and for an li that is outside any list.
     */
    private static final String BULLET = "\u2022 ";

    /** A list open in the output. */
    private static class OpenList {
        int start;      // output offset where the list starts
        boolean ordered;
        int itemCount;  // items numbered so far
    }

    /** The open lists, innermost first. */
    private final Deque<OpenList> mOpenLists = new ArrayDeque<>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        // Opening and closing a list both end the current line, so the list's first item starts on
        // a fresh line and so does the text after the list.
        if (tag.equalsIgnoreCase("ul") || tag.equalsIgnoreCase("ol")) {
            startNewLine(output);
            if (opening) {
                OpenList list = new OpenList();
                list.start = output.length();
                list.ordered = tag.equalsIgnoreCase("ol");
                mOpenLists.push(list);
            } else if (!mOpenLists.isEmpty()) {
                // A closing tag with no open list is skipped, because pop on an empty ArrayDeque
                // throws.
                OpenList list = mOpenLists.pop();
                if (list.ordered) {
                    // Only ordered lists are rewritten; an unordered list keeps the bullets Html
                    // gave its items.
                    numberBulletedItems(output, list.start);
                }
            }
        } else if (tag.equalsIgnoreCase("li")) {
            startNewLine(output);
            if (opening) {
                OpenList list = mOpenLists.peek();
                // An li with no open list gets a bullet. Example: the second li of an open ol
                // raises itemCount from 1 to 2 and appends "2. ".
                output.append(list != null && list.ordered ? ++list.itemCount + ". " : BULLET);
            }
        }
    }

    /**
     * A newline is added only when the output is non-empty and does not already end a line, so
     * back-to-back tags never leave blank lines.
     */
    private static void startNewLine(Editable output) {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append('\n');
        }
    }

    /**
     * Numbers the bulleted items from start on, leaving out the items of lists nested in them.
     */
    private static void numberBulletedItems(final Editable output, int start) {
        // Sorting by start offset makes the walk below visit the items in text order.
        BulletSpan[] spans = output.getSpans(start, output.length(), BulletSpan.class);
        Arrays.sort(spans, new Comparator<BulletSpan>() {
            @Override
            public int compare(BulletSpan a, BulletSpan b) {
                return output.getSpanStart(a) - output.getSpanStart(b);
            }
        });
        int[] itemStarts = new int[spans.length];
        int count = 0;
        // A span that starts before the end of the last kept item lies inside that item, as an
        // item of a nested list, and is skipped. Example: outer items at 0–20 and 20–30 with a
        // nested item at 5–10 keep 0 and 20 and skip 5, so count is 2.
        int outerItemEnd = -1;
        for (BulletSpan span : spans) {
            if (output.getSpanStart(span) >= outerItemEnd) {
                itemStarts[count++] = output.getSpanStart(span);
                outerItemEnd = output.getSpanEnd(span);
                output.removeSpan(span);
            }
        }
        // From the last item back, so the earlier offsets stay valid.
        for (int i = count - 1; i >= 0; i--) {
            // Example: with items at 0 and 20, "2. " goes in at 20 first and then "1. " at 0. In
            // the other order, item two would already have moved to 23.
            output.insert(itemStarts[i], (i + 1) + ". ");
        }
    }
}
