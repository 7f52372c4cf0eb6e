/*
 * Robolectric tests for FullscreenActivity's grid screen. They cover thumbnail loading and its
 * pause during a fling, opening an image by tap or directly in single mode, which URL opening
 * fetches, the connection check, and the Favorite category built from local files. Each test
 * stores the hand-over through AppHost.store, starts the activity, and settles before checking
 * views, requested paths and TinyDB lists.
 */
package com.drarenex.wallpaperscars4k;

import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1, 2, 3 and 9: the category grid, opening an image from it or directly, the favourites.
 */
@RunWith(RobolectricTestRunner.class)
public class GridTest {

    @Test
    public void gridShowsOneThumbnailPerImageInOrderAndPausesWhileFlinging() throws IOException {
        String base = AppHost.serve();
        AppHost.store("Nature", new String[]{base + "/g/a.jpg", base + "/g/b.jpg", base + "/g/c.jpg"},
                new String[]{"A", "B", "C"}, new String[]{"sa", "sb", "sc"}, false, 0, false);
        ActivityController<FullscreenActivity> controller = Robolectric.buildActivity(FullscreenActivity.class).create();
        FullscreenActivity activity = controller.get();
        // The grid's scroll listener is reached through AbsListView's private mOnScrollListener
        // field.
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(activity.gvCategory, "mOnScrollListener");
        // Flinging before the activity is shown pauses the context tag, so the first thumbnail
        // requests queue instead of running.
        listener.onScrollStateChanged(activity.gvCategory, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        controller.start().postCreate(null).resume().visible();
        // With the tag paused, two seconds load nothing, even though all three cells exist.
        assertEquals(0, AppHost.thumbnails(activity.gvCategory, 2000));
        assertEquals(3, activity.gvCategory.getChildCount());
        // Going idle resumes the tag, and the queued requests then complete.
        listener.onScrollStateChanged(activity.gvCategory, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(3, AppHost.thumbnails(activity.gvCategory, 10000));
        // Grid items are the raw link strings, in the stored order.
        assertEquals(base + "/g/b.jpg", activity.gvCategory.getItemAtPosition(1));
    }

    @Test
    public void itemClickOpensTheHdImageOfThatItem() throws IOException {
        FullscreenActivity activity = AppHost.openSecond();
        // Opening from the grid fetches the HD copy: /c/b.jpg becomes /c/HD/b.jpg, with HD
        // inserted before the file name.
        assertTrue(AppHost.requested.get(AppHost.requested.size() - 1).endsWith("/c/HD/b.jpg"));
        assertTrue(activity.imageZoom.hasImage());
        assertEquals(View.INVISIBLE, activity.gvCategory.getVisibility());
        for (View button : new View[]{activity.imageZoom, activity.salva, activity.info, activity.share, activity.favo, activity.apply})
            assertEquals(View.VISIBLE, button.getVisibility());
        // An image that is not a favourite shows the empty heart.
        assertEquals(R.drawable.ic_favo_empty, shadowOf(activity.favo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void openingTakesTheOriginalWith4kEncodesSpacesAndNeedsAConnection() throws IOException {
        String base = AppHost.serve();
        // With preview4K true the original is opened, and the space in the name must reach the
        // server as %20.
        AppHost.store("Nature", new String[]{base + "/o/my car.jpg"}, new String[]{"A"}, new String[]{"sa"}, false, 0, true);
        FullscreenActivity activity = AppHost.start();
        activity.gvCategory.performItemClick(null, 0, 0);
        AppHost.settle();
        assertTrue(AppHost.requested.contains("/o/my%20car.jpg"));

        // The same link with preview4K false requests the HD path, which is also encoded.
        AppHost.store("Nature", new String[]{base + "/o/my car.jpg"}, new String[]{"A"}, new String[]{"sa"}, false, 0, false);
        activity = AppHost.start();
        activity.gvCategory.performItemClick(null, 0, 0);
        AppHost.settle();
        assertTrue(AppHost.requested.contains("/o/HD/my%20car.jpg"));

        // Starting again reuses the stored settings. With no active network, the click only shows
        // the toast and the grid stays visible.
        activity = AppHost.start();
        shadowOf(activity.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity.gvCategory.performItemClick(null, 0, 0);
        assertEquals("Connection Error.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.gvCategory.getVisibility());
    }

    @Test
    public void singleImageOpensAtPosizioneAndBackLeaves() throws IOException {
        String base = AppHost.serve();
        String[] links = {base + "/s/a.jpg", base + "/s/b.jpg"};
        // Single mode with posizione 1 opens the second image at start without any click. Back
        // then finishes the activity instead of returning to the grid.
        AppHost.store("Nature", links, new String[]{"A", "B"}, new String[]{"sa", "sb"}, true, 1, false);
        FullscreenActivity activity = AppHost.start();
        assertTrue(AppHost.requested.contains("/s/HD/b.jpg"));
        assertTrue(activity.imageZoom.hasImage());
        assertEquals(View.INVISIBLE, activity.gvCategory.getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // posizione 2 is past the two links: no image loads, the message stays empty, and the
        // controls still show.
        AppHost.store("Nature", links, new String[]{"A", "B"}, new String[]{"sa", "sb"}, true, 2, false);
        activity = AppHost.start();
        assertFalse(activity.imageZoom.hasImage());
        assertEquals("", activity.message);
        assertEquals(View.VISIBLE, activity.info.getVisibility());
    }

    @Test
    public void favoritesGridOpensTheSavedCaptureWithoutDownloadOrNetwork() throws IOException {
        // The Favorite category holds local file paths under Wallpapers/Favorites, so the files
        // are written first, as 40x30 JPEGs.
        File folder = new File(Environment.getExternalStorageDirectory(), "Wallpapers/Favorites");
        folder.mkdirs();
        String[] paths = {new File(folder, "a.jpg").getPath(), new File(folder, "b.jpg").getPath()};
        for (String path : paths)
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(path));
        AppHost.store("Favorite", paths, new String[]{"A", "B"}, new String[]{"sa", "sb"}, false, 0, false);
        FullscreenActivity activity = AppHost.start();
        assertEquals(2, AppHost.thumbnails(activity.gvCategory, 10000));
        // Going offline before the click shows that opening a favourite needs no network.
        shadowOf(activity.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity.gvCategory.performItemClick(null, 1, 1);
        AppHost.settle();
        // A width of 40 shows that the local file itself is displayed.
        assertEquals(40, activity.imageZoom.getSWidth());
        // Download stays hidden for favourites, which are already on the device.
        assertEquals(View.INVISIBLE, activity.salva.getVisibility());
        assertEquals(R.drawable.ic_favo_full, shadowOf(activity.favo.getDrawable()).getCreatedFromResId());
        // Unfavouriting the second entry leaves only the first in the lists.
        AppHost.click(activity.favo);
        assertEquals(paths[0], new TinyDB(activity).getListString("FavoriteLink").get(0));
        assertEquals(1, new TinyDB(activity).getListString("FavoriteAuth").size());
        AppHost.click(activity.imageZoom);
        AppHost.click(activity.imageZoom);
        // Hiding and then showing the controls still leaves download hidden.
        assertEquals(View.INVISIBLE, activity.salva.getVisibility());
    }
}
