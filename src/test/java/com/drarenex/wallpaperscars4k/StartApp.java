/*
 * Runs the app by hand under Robolectric. The hand-over comes from the properties categoria,
 * links, authors, sites, singola, posizione and preview4K, and the steps come from a
 * comma-separated steps property. A step is one of: item:N, back, arrow, yes or no for the latest
 * alert, grant or deny for the last permission request, offline, or any view id name to click. The
 * report printed after each step lists visible views, grid, image, dialog, toast, started intents,
 * files, wallpaper and favourites.
 */
package com.drarenex.wallpaperscars4k;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (not a test): stores what the opening screen hands over, taken from system properties,
 * starts FullscreenActivity under Robolectric, then does the user's steps one by one and prints
 * what the screen shows after each. See the README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * The activity from AppHost.start, shared by step and show.
     */
    FullscreenActivity activity;
    /**
     * The last toast text reported, so a toast is printed only when its text changes; a repeat of
     * the same text is not printed again.
     */
    String lastToast = null;

    @Test
    public void run() {
        // Missing properties default to Nature, empty lists, false and position 0.
        // Boolean.getBoolean is true only when the property is the text true, ignoring case.
        String category = System.getProperty("categoria", "Nature");
        AppHost.store(category, list("links"), list("authors"), list("sites"),
                Boolean.getBoolean("singola"), Integer.getInteger("posizione", 0), Boolean.getBoolean("preview4K"));
        activity = AppHost.start();
        show("start");
        // An empty steps property splits into one empty string, which the check below skips, as it
        // does the blank entry in "a,,b".
        for (String step : System.getProperty("steps", "").split(",")) {
            if (!step.trim().isEmpty()) {
                step(step.trim());
                show(step.trim());
            }
        }
    }

    static String[] list(String name) {
        String value = System.getProperty(name, "");
        // Limit -1 keeps trailing empty entries, so "a|" gives two items, while an empty property
        // gives none rather than one empty string.
        return value.isEmpty() ? new String[0] : value.split("\\|", -1);
    }

    void step(String step) {
        // The dialog is read before the step runs, so an id is looked up in the dialog that was
        // open when the step began. yes and no press that dialog's buttons.
        Dialog dialog = ShadowDialog.getLatestDialog();
        boolean dialogOpen = dialog != null && dialog.isShowing();
        if (step.startsWith("item:")) {
            // getChildAt counts visible children, so the view passed is the item's own view only
            // while the first visible item is position 0.
            int position = Integer.parseInt(step.substring(5));
            activity.gvCategory.performItemClick(activity.gvCategory.getChildAt(position), position, position);
            AppHost.settle();
        } else if (step.equals("back")) {
            activity.onBackPressed();
            AppHost.settle();
        } else if (step.equals("arrow")) {
            AppHost.arrow(activity);
        } else if (step.equals("yes") || step.equals("no")) {
            ((AlertDialog) dialog).getButton(step.equals("yes") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
            AppHost.settle();
        } else if (step.equals("grant") || step.equals("deny")) {
            AppHost.answerPermission(activity, step.equals("grant"));
        } else if (step.equals("offline")) {
            // Only removes the active network; the next attempt to open an image then shows the
            // connection error.
            shadowOf((ConnectivityManager) activity.getSystemService("connectivity")).setActiveNetworkInfo(null);
        } else {
            // Any other step is taken as a view id name, such as share or btnGoToAuth.
            int id = activity.getResources().getIdentifier(step, "id", activity.getPackageName());
            // A view in the open dialog takes precedence over an activity view with the same id.
            View view = dialogOpen ? dialog.findViewById(id) : null;
            AppHost.click(view != null ? view : activity.findViewById(id));
        }
    }

    void show(String step) {
        StringBuilder out = new StringBuilder("\n== after " + step + "\nvisible:");
        for (View view : new View[]{activity.tbFullScreen, activity.adView, activity.gvCategory, activity.imageZoom,
                activity.salva, activity.info, activity.share, activity.favo, activity.apply})
            if (view.getVisibility() == View.VISIBLE)
                out.append(' ').append(activity.getResources().getResourceEntryName(view.getId()));
        // Counting thumbnails waits up to 10 s, so a report made while the grid shows can pause
        // that long.
        if (activity.gvCategory.getVisibility() == View.VISIBLE)
            out.append("\ngrid: ").append(activity.gvCategory.getCount()).append(" items, ")
                    .append(AppHost.thumbnails(activity.gvCategory, 10000)).append(" thumbnails shown");
        // The heart is reported as full only when the favourite button's drawable was created from
        // ic_favo_full.
        if (activity.imageZoom.getVisibility() == View.VISIBLE)
            out.append("\nimageZoom: ").append(activity.imageZoom.hasImage() ? "image " + activity.imageZoom.getSWidth() + "x" + activity.imageZoom.getSHeight() : "no image")
                    .append(", heart ").append(shadowOf(activity.favo.getDrawable()).getCreatedFromResId() == R.drawable.ic_favo_full ? "full" : "empty");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            out.append("\ndialog: ").append(dialogText(dialog));
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast))
            out.append("\ntoast: ").append(lastToast = toast);
        Intent started;
        // Drains every intent started since the last report. For a chooser, the wrapped intent's
        // action, type and stream are added.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
            out.append("\nstarted: ").append(started.getAction()).append(' ').append(started.getData() != null ? started.getData() : "")
                    .append(inner != null ? " with " + inner.getAction() + " " + inner.getType() + " " + inner.getParcelableExtra(Intent.EXTRA_STREAM) : "");
        }
        out.append("\nfiles:");
        files(new File(Environment.getExternalStorageDirectory(), "Wallpapers"), out);
        if (shadowOf(activity.wallpaperManager).getBitmap(WallpaperManager.FLAG_SYSTEM) != null)
            out.append("\nwallpaper: set");
        // Prints the path list and the author list side by side.
        out.append("\nfavorites: ").append(new TinyDB(activity).getListString("FavoriteLink")).append(new TinyDB(activity).getListString("FavoriteAuth"));
        if (activity.isFinishing())
            out.append("\nactivity finished");
        System.out.println(out);
    }

    static String dialogText(Dialog dialog) {
        // Alert dialogs report their title and message; other dialogs report every TextView's text
        // in tree order.
        if (dialog instanceof AlertDialog)
            return shadowOf(dialog).getTitle() + " / " + shadowOf((AlertDialog) dialog).getMessage();
        StringBuilder text = new StringBuilder();
        views(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    static void views(View view, StringBuilder text) {
        // Buttons are TextViews too, so their labels also appear in the text.
        if (view instanceof TextView)
            text.append('[').append(((TextView) view).getText()).append("] ");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                views(((ViewGroup) view).getChildAt(i), text);
    }

    static void files(File file, StringBuilder out) {
        // listFiles returns null for plain files and missing paths, so a missing Wallpapers folder
        // prints nothing. Printed paths start at Wallpapers.
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                files(child, out);
        else if (file.isFile())
            out.append(' ').append(file.getPath().substring(file.getPath().indexOf("Wallpapers"))).append(" (").append(file.length()).append(" bytes)");
    }
}
