/*
 * Stores the activity's input through AppHost, starts it under Robolectric and checks its start
 * state: toolbar with a navigation icon, ad and category grid shown, zoom image hidden. It then
 * inflates both full-screen layouts to prove each holds every view the activity looks up, with the
 * download button starting invisible.
 */
package com.drarenex.wallpaperscars4k;

import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsWithToolbarAndAdInEitherLayout() {
        // This runs before AppHost.start, so the activity is created with category "Nature", three
        // empty arrays, false flags and zero.
        AppHost.store("Nature", new String[0], new String[0], new String[0], false, 0, false);
        FullscreenActivity activity = AppHost.start();
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(activity.tbFullScreen.getNavigationIcon());
        assertEquals(View.VISIBLE, activity.adView.getVisibility());
        assertEquals(View.VISIBLE, activity.gvCategory.getVisibility());
        assertEquals(View.INVISIBLE, activity.imageZoom.getVisibility());
        int[] ids = {R.id.adView, R.id.toolbarFullScreen, R.id.gvCategory, R.id.relImage, R.id.btnDownload,
                R.id.btnInfo, R.id.btnShare, R.id.btnFavo, R.id.btnApply, R.id.imageZoom};
        for (int layout : new int[]{R.layout.activity_full, R.layout.activity_full_c}) {
            // Passing a null parent inflates each layout as a detached tree, so both variants are
            // checked whichever one the activity itself chose.
            View root = LayoutInflater.from(activity).inflate(layout, null);
            for (int id : ids)
                assertNotNull(root.findViewById(id));
            assertEquals(View.INVISIBLE, root.findViewById(R.id.btnDownload).getVisibility());
        }
    }
}
