/*
 * Checks how ColumnGridLayoutManager picks its span count from a base of 3. A helper builds an
 * Activity under the configured screen qualifiers and sizes a RecyclerView. It runs the main
 * looper so layout happens, then reads the count, with the manager attached either before or after
 * that first layout.
 */
package com.Evvotix.dedeenklash;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * The span count of a base-3 manager on a RecyclerView of the given width in an Activity,
     * attached before the first layout (width still 0) or after it.
     */
    private static int spanCount(int width, boolean attachAfterLayout) {

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);

        // Attaching here means the manager first sees a width of 0 and must pick up the real width
        // once layout runs.
        if (!attachAfterLayout) {
            recyclerView.setLayoutManager(manager);
        }

        activity.setContentView(recyclerView,
                new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        // Idling the main looper lets the pending layout pass run before the span count is read.
        shadowOf(Looper.getMainLooper()).idle();

        if (attachAfterLayout) {
            recyclerView.setLayoutManager(manager);
        }

        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w800dp-h1000dp-large-mdpi")
    public void largeScreenFitsColumnsToWidth() {
        assertEquals(3, spanCount(ViewGroup.LayoutParams.MATCH_PARENT, false));
        // At mdpi a 1600 px view is expected to get 6 columns, twice the 3 it gets at the 800 dp
        // screen width, whichever way the manager was attached.
        assertEquals(6, spanCount(1600, false));
        assertEquals(6, spanCount(1600, true));
    }

    @Test
    @Config(qualifiers = "w400dp-h600dp-normal-mdpi")
    public void normalScreenKeepsBaseCount() {
        // On a normal-size screen even an 800 px wide view keeps the base count of 3.
        assertEquals(3, spanCount(800, true));
    }
}
