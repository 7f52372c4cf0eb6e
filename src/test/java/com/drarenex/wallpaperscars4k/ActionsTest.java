/*
 * Robolectric tests for the actions on an image that AppHost.openSecond has opened: the second of
 * two locally served images in the Nature category. Each test clicks a control, answers any dialog
 * or permission request, and then checks the results. Those results include files under Wallpapers
 * on external storage, media-scanner paths, started intents, the wallpaper, toasts, TinyDB lists
 * and the visibility of the controls. The static helpers are shared with nothing else.
 */
package com.drarenex.wallpaperscars4k;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 4 to 8 and 10 to 12: the actions on an opened image.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {

    /**
     * Builds paths under Wallpapers on the emulated external storage, for example "Share/b.jpg"
     * for the capture that sharing stores.
     */
    static File wallpapers(String path) {
        return new File(Environment.getExternalStorageDirectory(), "Wallpapers/" + path);
    }

    static void grantStorage() {
        // Granting storage up front lets the storage actions run at once instead of waiting for a
        // permission answer, as the last test does.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Presses the positive button of the newest dialog, which must be an AlertDialog, then waits
     * for the background work that the button started.
     */
    static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
    }

    /**
     * Files are handed out through a FileProvider, so the URIs carry the content scheme and the
     * app's provider authority. Only the end of the path is compared, because the leading segment
     * comes from the provider's root configuration.
     */
    static void assertContentUri(Uri uri, String path) {
        assertEquals("content", uri.getScheme());
        assertEquals("com.drarenex.wallpaperscars4k.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith(path));
    }

    @Test
    public void downloadWritesTheOriginalAndOpensItInAViewer() throws IOException {
        grantStorage();
        FullscreenActivity activity = AppHost.openSecond();
        AppHost.click(activity.salva);
        yes();
        // The last request ends in /c/b.jpg, not /c/HD/b.jpg, so downloading fetches the original
        // rather than the HD copy that opening loaded.
        assertTrue(AppHost.requested.get(AppHost.requested.size() - 1).endsWith("/c/b.jpg"));
        // The saved name is the category plus the item's position, so the second item of Nature,
        // at position 1, becomes Nature1.jpg.
        File file = wallpapers("Nature1.jpg");
        assertTrue(file.length() > 0);
        // The downloaded file must also be handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.toString()));
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/*", viewer.getType());
        assertContentUri(viewer.getData(), "/Nature1.jpg");
    }

    @Test
    public void infoShowsTheAuthorAndOpensTheSite() throws IOException {
        FullscreenActivity activity = AppHost.openSecond();
        AppHost.click(activity.info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Info", ((TextView) dialog.findViewById(R.id.tvmessagedialogtitle)).getText().toString());
        // The message puts the author and the site on separate lines. The button then opens the
        // site and closes the dialog.
        assertEquals("Author: Bob\nAuthor's site: \nhttp://b.example", ((TextView) dialog.findViewById(R.id.tvmessagedialogtext)).getText().toString());
        AppHost.click(dialog.findViewById(R.id.btnGoToAuth));
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://b.example", site.getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void shareStoresACaptureAndSendsIt() throws IOException {
        grantStorage();
        FullscreenActivity activity = AppHost.openSecond();
        AppHost.click(activity.share);
        // Sharing stores the capture under Share with the image's own file name and asks for no
        // confirmation.
        assertTrue(wallpapers("Share/b.jpg").length() > 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertContentUri((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM), "/Share/b.jpg");
        assertEquals(View.VISIBLE, activity.info.getVisibility());
    }

    @Test
    public void applySetsTheCaptureAsWallpaper() throws IOException {
        grantStorage();
        FullscreenActivity activity = AppHost.openSecond();
        AppHost.click(activity.apply);
        yes();
        File file = wallpapers("Apply/b.jpg");
        assertTrue(file.length() > 0);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.toString()));
        // Robolectric's WallpaperManager shadow keeps the bitmap set for the home screen under
        // FLAG_SYSTEM.
        assertNotNull(shadowOf(activity.wallpaperManager).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertEquals("Applied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void favouriteIsAddedToAllThreeListsKeptAndRemoved() throws IOException {
        FullscreenActivity activity = AppHost.openSecond();
        AppHost.click(activity.favo);
        // Favouriting writes a file, so without a prior grant it requests storage; granting
        // resumes the add.
        AppHost.answerPermission(activity, true);
        String path = wallpapers("Favorites/b.jpg").getAbsolutePath();
        assertTrue(new File(path).length() > 0);
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_favo_full, shadowOf(activity.favo.getDrawable()).getCreatedFromResId());

        // A fresh activity reads the three parallel lists back and shows the full heart, so the
        // favourite outlives the activity that added it.
        activity = AppHost.openSecond();
        TinyDB tinyDB = new TinyDB(activity);
        assertEquals(Arrays.asList(path), tinyDB.getListString("FavoriteLink"));
        assertEquals(Arrays.asList("Bob"), tinyDB.getListString("FavoriteAuth"));
        assertEquals(Arrays.asList("http://b.example"), tinyDB.getListString("FavoriteLinkAuth"));
        assertEquals(R.drawable.ic_favo_full, shadowOf(activity.favo.getDrawable()).getCreatedFromResId());
        // A second click removes the entry from all three lists and restores the empty heart.
        AppHost.click(activity.favo);
        for (String key : new String[]{"FavoriteLink", "FavoriteAuth", "FavoriteLinkAuth"})
            assertEquals(new ArrayList<String>(), tinyDB.getListString(key));
        assertEquals(R.drawable.ic_favo_empty, shadowOf(activity.favo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tapOnTheImageHidesThenShowsTheControls() throws IOException {
        FullscreenActivity activity = AppHost.openSecond();
        View[] controls = {activity.tbFullScreen, activity.adView, activity.salva, activity.info, activity.share, activity.favo, activity.apply};
        // Each tap on the image toggles every control between INVISIBLE and VISIBLE.
        AppHost.click(activity.imageZoom);
        for (View control : controls)
            assertEquals(View.INVISIBLE, control.getVisibility());
        AppHost.click(activity.imageZoom);
        for (View control : controls)
            assertEquals(View.VISIBLE, control.getVisibility());
    }

    @Test
    public void arrowAndBackReturnToTheGridThenLeave() throws IOException {
        FullscreenActivity activity = AppHost.openSecond();
        // The toolbar arrow goes back to the grid without finishing the activity. Back pressed
        // from the grid then finishes it.
        AppHost.arrow(activity);
        assertEquals(View.VISIBLE, activity.gvCategory.getVisibility());
        assertEquals(View.INVISIBLE, activity.imageZoom.getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storagePermissionDeniedWritesNothingAndGrantedResumesTheAction() throws IOException {
        FullscreenActivity activity = AppHost.openSecond();
        AppHost.click(activity.share);
        // Without a grant, share only requests WRITE_EXTERNAL_STORAGE and waits for the answer.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        AppHost.answerPermission(activity, false);
        assertEquals("Permession Denied!", ShadowToast.getTextOfLatestToast());
        // Not even the Share folder exists, so nothing was stored after the denial.
        assertFalse(wallpapers("Share").exists());
        // A later grant for that same request completes the pending share.
        AppHost.answerPermission(activity, true);
        assertTrue(wallpapers("Share/b.jpg").exists());
    }
}
