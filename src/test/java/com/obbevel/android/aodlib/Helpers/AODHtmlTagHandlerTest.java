/*
 * Checks that AODHtmlTagHandler, given to Html.fromHtml, numbers the items of an ordered list as
 * "1. ", "2. " without bullet spans. An unordered list nested in an ordered item keeps a bullet
 * span and stays unnumbered. The lines helper turns the result into one comparable string.
 */
package com.obbevel.android.aodlib.Helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Html;
import android.text.Spanned;
import android.text.style.BulletSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AODHtmlTagHandlerTest {

  private static String lines(Spanned text) {
    // Each run of newlines becomes one "|" and a leading or trailing "|" is dropped, so paragraph
    // spacing does not matter: "\nSteps\n\n1. mix\n" gives "Steps|1. mix".
    return text.toString().replaceAll("\n+", "|").replaceAll("^\\||\\|$", "");
  }

  @Test
  public void numbersTheItemsOfAnOrderedList() {
    Spanned text = Html.fromHtml("<p>Steps</p><ol><li>mix</li><li>bake</li></ol>", null, new AODHtmlTagHandler());
    assertEquals("Steps|1. mix|2. bake", lines(text));
    assertEquals(0, text.getSpans(0, text.length(), BulletSpan.class).length);
  }

  @Test
  public void keepsBulletsForAListNestedInAnOrderedItem() {
    Spanned text = Html.fromHtml("<ol><li>fruit<ul><li>apple</li></ul></li><li>bread</li></ol>", null,
        new AODHtmlTagHandler());
    assertEquals("1. fruit|apple|2. bread", lines(text));
    BulletSpan[] bullets = text.getSpans(0, text.length(), BulletSpan.class);
    assertEquals(1, bullets.length);
    // The only bullet span starts at the nested item's text, so the bullet went to apple and not
    // to a numbered item.
    assertTrue(text.subSequence(text.getSpanStart(bullets[0]), text.getSpanEnd(bullets[0])).toString().startsWith("apple"));
  }
}
