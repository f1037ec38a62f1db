/*
 * A Robolectric test, run with native graphics so text is measured at real sizes, for the vertical
 * title on the binoculars screen. Bottom gravity in the layout makes the title read upwards and is
 * turned into top gravity; the font named in the layout is loaded; and the measured view is taller
 * than it is wide. A view built with no attributes defaults to reading top-down.
 */
package com.bradevo.gpsst.binlrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;

import com.bradevo.gpsst.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VerticalTextViewTest {
    @Test
    public void binocularsTitleStandsUpReadingBottomToTopInItsFont() {
        LRSMainActivity binoculars = Robolectric.buildActivity(LRSMainActivity.class).setup().get();
        VerticalTextView title = binoculars.findViewById(R.id.txtVertical);
        assertFalse("bottom gravity reads upwards", title.topDown);
        assertEquals("and is swapped for top", Gravity.TOP, title.getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
        assertEquals("fonts/arial_bold.ttf", title.ttfName);
        assertNotNull(title.getTypeface());

        // UNSPECIFIED lets the view choose its own size, so height beating width shows the text is
        // laid out on its side.
        title.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertTrue(title.getMeasuredHeight() > title.getMeasuredWidth());

        VerticalTextView plain = new VerticalTextView(binoculars, Robolectric.buildAttributeSet().build());
        assertTrue(plain.topDown);
    }
}
