/*
 * Shows car wallpapers either as a grid or as one zoomable full-screen image, and lets the user
 * download, share, set as wallpaper or bookmark the image shown. Which list is loaded and which
 * mode opens first come from the shared preferences "categoria", "singola" and "posizione". Three
 * parallel string lists (image, author name, author site) are read from TinyDB and indexed by
 * posizione. Grid taps and the button handlers all work on that index. On versions after KitKat,
 * share, apply and favourite first check the storage permission, and requestSource tells
 * onRequestPermissionsResult which action to resume once it is granted.
 */
package com.drarenex.wallpaperscars4k;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Random;

/**
 * The activity's fields are shared between the click handlers, the dialog callbacks and the two
 * AsyncTasks, so the current image is described entirely by posizione plus the arrays loaded by
 * caricaSingola or caricaGrid.
 */
public class FullscreenActivity extends AppCompatActivity {

    /**
     * Horizontal 0–100 progress dialog owned by DownloadFileFromURL; it is created in onPreExecute
     * and dismissed in onPostExecute.
     */
    ProgressDialog pBar;
    GridView gvCategory;
    FloatingActionButton salva, apply, info, share, favo;
    /**
     * singola is true when the activity was opened straight on one image rather than on the grid.
     * duplicata is true while the image at posizione is in the saved favourites list; it picks
     * between remove and add in the favourite button handler.
     */
    Boolean singola = false, duplicata = false;
    File downloadedFile;
    /**
     * Spinner dialog owned by ApplyBmapFromUrl while the preview bitmap downloads.
     */
    ProgressDialog pd;
    SharedPreferences prefs;
    Toolbar tbFullScreen;
    /**
     * Screen size in pixels, filled by GetScreenWidthHeight just before it is passed to
     * suggestDesiredDimensions.
     */
    int width, height;
    DisplayMetrics displayMetrics;
    WallpaperManager wallpaperManager;
    SubsamplingScaleImageView imageZoom;
    /**
     * Flipped on every tap of the zoom view; the tap handler calls nascondi in both branches, so
     * the overlay toggles on each tap whatever this value is.
     */
    Boolean hide = false;
    /**
     * Prefix of the downloaded file name; it stays empty, so a download is named from category and
     * posizione alone.
     */
    String nameImg = "";
    View vAttuale=null;
    /**
     * Index into imageUrls, rszHD, authNames and authUrls. All four must hold at least posizione +
     * 1 entries or the array reads throw.
     */
    int posizione = 0;
    /**
     * Records which action asked for storage permission: 0 download, 1 apply, 2 share, 3
     * favourite.
     */
    int requestSource = 0;
    /**
     * imageUrls, authNames and authUrls are parallel arrays built from the TinyDB lists
     * "<category>Link", "<category>Auth" and "<category>LinkAuth", so entry i of each describes
     * the same picture.
     */
    String[] imageUrls;
    ArrayList<String> arrayListLink = new ArrayList<>();
    ArrayList<String> arrayListAuth = new ArrayList<>();
    ArrayList<String> arrayListLinkAuth = new ArrayList<>();
    /**
     * rszHD holds, for each entry of imageUrls, the same URL with an "/HD" folder inserted before
     * the file name; it is filled by generarsz and is only set for categories other than
     * "Favorite".
     */
    String[] rszHD, authNames, authUrls;
    String category, url = "", message = "";
    /**
     * Written on the background thread by downloadBitmap and read on the UI thread in
     * ApplyBmapFromUrl.onPostExecute, after the task has finished.
     */
    Bitmap bmapImg;
    /**
     * Re-entry guard checked at the start of the button handlers; each handler clears it while it
     * runs and sets it back before returning.
     */
    Boolean bWait = true;
    AdView adView;
    /**
     * Last screenshot file written by the apply or legacy favourite paths; its existence gates the
     * media scan and the follow-up steps.
     */
    File file;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title and fullscreen window settings must be made before setContentView, so they
        // come right after super.onCreate.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // nextInt(2) returns 0 or 1, so each of the two layouts is chosen about half the time;
        // both must contain every view id looked up below, or findViewById returns null.
        if (new Random().nextInt(2) > 0) {
            setContentView(R.layout.activity_full);
        } else {
            setContentView(R.layout.activity_full_c);
        }
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        tbFullScreen = findViewById(R.id.toolbarFullScreen);
        initToolbar();
        // Preferences under the package name carry the category, single mode, start position and
        // the "preview4K" flag that getHD reads.
        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        gvCategory = findViewById(R.id.gvCategory);
        vAttuale = findViewById(R.id.relImage);
        salva = findViewById(R.id.btnDownload);
        info = findViewById(R.id.btnInfo);
        share = findViewById(R.id.btnShare);
        favo = findViewById(R.id.btnFavo);
        apply = findViewById(R.id.btnApply);
        imageZoom = findViewById(R.id.imageZoom);
        imageZoom.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
        wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
        // With no stored category the activity falls back to "Nature".
        category = prefs.getString("categoria", "Nature");
        singola = prefs.getBoolean("singola", false);

        // Favourites are local files already on the device, so the download button is never shown
        // for them; the other categories show it. Single mode shows the image and action buttons
        // at once, while grid mode hides them until a cell is tapped.
        if (category.equals("Favorite")) {
            if (singola) {
                gvCategory.setVisibility(View.INVISIBLE);
                info.setVisibility(View.VISIBLE);
                share.setVisibility(View.VISIBLE);
                favo.setVisibility(View.VISIBLE);
                apply.setVisibility(View.VISIBLE);
                imageZoom.setVisibility(View.VISIBLE);
                // posizione has to be read before caricaSingola, because that method indexes every
                // array with it.
                posizione = prefs.getInt("posizione", 0);
                caricaSingola();
            } else {
                gvCategory.setVisibility(View.VISIBLE);
                info.setVisibility(View.INVISIBLE);
                share.setVisibility(View.INVISIBLE);
                favo.setVisibility(View.INVISIBLE);
                apply.setVisibility(View.INVISIBLE);
                imageZoom.setVisibility(View.INVISIBLE);
                caricaGrid();
            }
        } else {
            if (singola) {
                gvCategory.setVisibility(View.INVISIBLE);
                salva.setVisibility(View.VISIBLE);
                info.setVisibility(View.VISIBLE);
                share.setVisibility(View.VISIBLE);
                favo.setVisibility(View.VISIBLE);
                apply.setVisibility(View.VISIBLE);
                imageZoom.setVisibility(View.VISIBLE);
                posizione = prefs.getInt("posizione", 0);
                caricaSingola();
            } else {
                gvCategory.setVisibility(View.VISIBLE);
                salva.setVisibility(View.INVISIBLE);
                info.setVisibility(View.INVISIBLE);
                share.setVisibility(View.INVISIBLE);
                favo.setVisibility(View.INVISIBLE);
                apply.setVisibility(View.INVISIBLE);
                imageZoom.setVisibility(View.INVISIBLE);
                caricaGrid();
            }
        }

        // A tap on a grid cell sets posizione, builds the author message and switches to the
        // single-image view.
        gvCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Favourite entries are absolute file paths, so the image opens directly when the
                // file is present even without a network; other categories need a connection and
                // are downloaded in the background.
                if (category.equals("Favorite")) {
                    posizione = position;
                    message = getResources().getString(R.string.author) + ": " + authNames[posizione] + "\n" + getResources().getString(R.string.authorSite) + ": " + authUrls[posizione];
                    url = imageUrls[posizione];
                    if (isOnline() || new File(url).exists()) {
                        imageZoom.setImage(ImageSource.uri(imageUrls[posizione]));
                        visualizza();
                        loadFavo(imageUrls[posizione]);
                    } else
                        Toast.makeText(FullscreenActivity.this, "Connection Error.", Toast.LENGTH_SHORT).show();
                } else {
                    posizione = position;
                    message = getResources().getString(R.string.author) + ": " + authNames[posizione] + "\n" + getResources().getString(R.string.authorSite) + ": " + authUrls[posizione];
                    // getHD picks the full or the reduced "/HD" URL; spaces are then encoded as
                    // %20 before the request is made. Example: "a/b/red car.jpg" becomes
                    // "a/b/red%20car.jpg".
                    url = getHD();
                    url = url.replace(" ", "%20");

                    if (isOnline()) {
                        // execute returns at once; visualizza and loadFavo run while the bitmap is
                        // still downloading, and the spinner dialog covers the wait.
                        new ApplyBmapFromUrl().execute(url);
                        visualizza();
                        loadFavo(imageUrls[posizione]);
                    } else
                        Toast.makeText(FullscreenActivity.this, "Connection Error.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Download button: asks for confirmation, then downloads the full-size URL at posizione,
        // not the HD preview.
        salva.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bWait) {
                    bWait = false;
                    new AlertDialog.Builder(FullscreenActivity.this)
                            .setTitle("Quality: 4K UHD").setMessage(R.string.Download)
                            .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    requestSource = 0;
                                    // Up to KitKat (API 19) the download starts without any
                                    // runtime permission check; later versions pass through
                                    // isStoragePermissionGranted, and if that returns false the
                                    // download resumes from onRequestPermissionsResult with
                                    // requestSource 0.
                                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                                        if (isOnline())
                                            new DownloadFileFromURL().execute(imageUrls[posizione]);
                                        else
                                            Toast.makeText(FullscreenActivity.this, "Connection Error.", Toast.LENGTH_SHORT).show();
                                    } else if (isStoragePermissionGranted()) {
                                        downloadClick();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.No, null).show();

                    bWait = true;
                }
            }
        });

        // Info button: shows a custom dialog with author name and site, and its button opens the
        // author's site with an ACTION_VIEW intent before closing the dialog.
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bWait) {
                    bWait = false;
                    final Dialog dialog = new Dialog(FullscreenActivity.this);
                    dialog.setContentView(R.layout.custom_gump);
                    dialog.setCancelable(true);
                    ((TextView) dialog.findViewById(R.id.tvmessagedialogtitle)).setText("Info");
                    ((TextView) dialog.findViewById(R.id.tvmessagedialogtext)).setText(getResources().getString(R.string.author) + ": " + authNames[posizione] + "\n" + getResources().getString(R.string.authorSite) + ": \n" + authUrls[posizione]);
                    dialog.findViewById(R.id.btnGoToAuth).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(authUrls[posizione]));
                            startActivity(intent);
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    bWait = true;
                }
            }
        });

        // Share button: requestSource is set before the permission check so a granted request
        // resumes sharing.
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bWait) {
                    bWait = false;
                    requestSource = 2;
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                        // nascondi toggles the overlay, and it is called once before and once
                        // after the screenshot, so the overlay ends in the same state it started
                        // in.
                        nascondi();

                        // An existing copy under Wallpapers/Share with the same file name is
                        // deleted first, so the stored screenshot replaces it. The file name is
                        // everything after the last '/' of the image URL.
                        File mFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Wallpapers" + File.separator + "Share" + File.separator);
                        File mFile = new File(mFolder, imageUrls[posizione].substring(imageUrls[posizione].lastIndexOf('/') + 1));
                        if (mFile.exists())
                            mFile.delete();
                        // What is shared is a screenshot of the zoom view as currently shown, not
                        // the original download.
                        Bitmap bm = ScreenshotUtils.getScreenShot(findViewById(R.id.imageZoom));
                        File fileShare = ScreenshotUtils.store(bm, imageUrls[posizione].substring(imageUrls[posizione].lastIndexOf('/') + 1), mFolder);
                        Share(fileShare);

                        nascondi();
                    } else if (isStoragePermissionGranted()) {
                        shareClick();
                    }
                    bWait = true;
                }
            }
        });

        // Apply button: sets requestSource to 1 and asks for confirmation; applyWallpaper then
        // handles the version and permission split.
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bWait) {
                    requestSource = 1;
                    bWait = false;
                    new AlertDialog.Builder(FullscreenActivity.this)
                            .setTitle(" ").setMessage(R.string.Apply)
                            .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    applyWallpaper();
                                }
                            })
                            .setNegativeButton(R.string.No, null).show();
                    bWait = true;
                }
            }
        });

        // Tapping the image shows or hides the toolbar, action buttons and ad.
        imageZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hide) {
                    nascondi();
                    hide = false;
                } else {
                    nascondi();
                    hide = true;
                }
            }
        });

        // Favourite button: removes the image if it is already a favourite, otherwise stores a
        // screenshot in Wallpapers/Favorites and records it.
        favo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (bWait) {
                    bWait = false;
                    requestSource = 3;
                    if (duplicata) {
                        // The path removed is rebuilt as Favorites folder plus file name, the same
                        // form loadFavo searches for and saveFavo stores.
                        File mFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Wallpapers" + File.separator + "Favorites" + File.separator);
                        File mFile = new File(mFolder, imageUrls[posizione].substring(imageUrls[posizione].lastIndexOf('/') + 1));
                        remFavo(mFile.getAbsolutePath());
                        Snackbar.make(view, getResources().getString(R.string.removFavo), Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    } else {
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                            nascondi();

                            File mFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Wallpapers" + File.separator + "Favorites" + File.separator);
                            File mFile = new File(mFolder, imageUrls[posizione].substring(imageUrls[posizione].lastIndexOf('/') + 1));
                            if (mFile.exists())
                                mFile.delete();
                            Bitmap bm = ScreenshotUtils.getScreenShot(findViewById(R.id.imageZoom));
                            file = ScreenshotUtils.store(bm, imageUrls[posizione].substring(imageUrls[posizione].lastIndexOf('/') + 1), mFolder);
                            if (file.exists()) {
                                // The media scan makes the new file visible to gallery apps; the
                                // callback only logs the scanned path and its content URI.
                                MediaScannerConnection.scanFile(FullscreenActivity.this,
                                        new String[]{file.toString()}, null,
                                        new MediaScannerConnection.OnScanCompletedListener() {
                                            @Override
                                            public void onScanCompleted(String path, Uri uri) {
                                                Log.i("ExternalStorage", "Scanned " + path + ":");
                                                Log.i("ExternalStorage", "-> uri=" + uri);
                                            }
                                        });
                                // The favourite is recorded only after the file is confirmed on
                                // disk, with the author data taken from the same index.
                                saveFavo(file.getAbsolutePath(), authNames[posizione], authUrls[posizione]);
                                Snackbar.make(view, getResources().getString(R.string.addedFavo), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                            }

                            nascondi();
                        } else if (isStoragePermissionGranted()) {
                            favoClick();
                        }
                    }
                    bWait = true;
                }
            }
        });

    }

    /**
     * Continues a download once permission is available; offline it only shows a toast.
     */
    void downloadClick() {
        if (isOnline())
            new DownloadFileFromURL().execute(imageUrls[posizione]);
        else
            Toast.makeText(FullscreenActivity.this, "Connection Error.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Newer-version share path, reached directly or from onRequestPermissionsResult; it matches
     * the legacy branch in the share handler.
     */
    void shareClick() {
        nascondi();
        File mFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Wallpapers" + File.separator + "Share" + File.separator);
        File mFile = new File(mFolder, imageUrls[posizione].substring(imageUrls[posizione].lastIndexOf('/') + 1));
        if (mFile.exists())
            mFile.delete();
        Bitmap bm = ScreenshotUtils.getScreenShot(findViewById(R.id.imageZoom));
        File fileShare = ScreenshotUtils.store(bm, imageUrls[posizione].substring(imageUrls[posizione].lastIndexOf('/') + 1), mFolder);
        Share(fileShare);
        nascondi();
    }

    /**
     * Saves a screenshot under Wallpapers/Apply and, if the file exists, sets a fresh screenshot
     * of the zoom view as the wallpaper.
     */
    void applyClick() {
        nascondi();
        // Must run before suggestDesiredDimensions below, which reads width and height.
        GetScreenWidthHeight();
        File mFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Wallpapers" + File.separator + "Apply" + File.separator);
        File mFile = new File(mFolder, imageUrls[posizione].substring(imageUrls[posizione].lastIndexOf('/') + 1));
        if (mFile.exists())
            mFile.delete();
        Bitmap bm = ScreenshotUtils.getScreenShot(findViewById(R.id.imageZoom));
        file = ScreenshotUtils.store(bm, imageUrls[posizione].substring(imageUrls[posizione].lastIndexOf('/') + 1), mFolder);
        if (file.exists()) {
            MediaScannerConnection.scanFile(FullscreenActivity.this,
                    new String[]{file.toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });
            try {
                // The wallpaper bitmap is captured again here rather than read back from the
                // stored file. Example: on a 1080×1920 screen the suggested size is 1080 by 1920.
                wallpaperManager.setBitmap(ScreenshotUtils.getScreenShot(imageZoom));
                wallpaperManager.suggestDesiredDimensions(width, height);
                Toast.makeText(getApplicationContext(), "Applied", Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        nascondi();
    }

    /**
     * Newer-version favourite path; unlike the legacy branch it reports success with a Toast
     * instead of a Snackbar.
     */
    void favoClick() {
        nascondi();
        File mFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Wallpapers" + File.separator + "Favorites" + File.separator);
        File mFile = new File(mFolder, imageUrls[posizione].substring(imageUrls[posizione].lastIndexOf('/') + 1));
        if (mFile.exists())
            mFile.delete();
        Bitmap bm = ScreenshotUtils.getScreenShot(findViewById(R.id.imageZoom));
        File fileFav = ScreenshotUtils.store(bm, imageUrls[posizione].substring(imageUrls[posizione].lastIndexOf('/') + 1), mFolder);
        if (fileFav.exists()) {
            MediaScannerConnection.scanFile(FullscreenActivity.this,
                    new String[]{fileFav.toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });
            saveFavo(fileFav.getAbsolutePath(), authNames[posizione], authUrls[posizione]);
            Toast.makeText(getApplicationContext(), getString(R.string.addedFavo), Toast.LENGTH_LONG).show();
        }
        nascondi();
    }

    /**
     * Up to KitKat the wallpaper is applied inline; after that it needs the storage permission,
     * and a denied or pending request resumes through onRequestPermissionsResult with
     * requestSource 1.
     */
    void applyWallpaper() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            nascondi();
            GetScreenWidthHeight();
            File mFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Wallpapers" + File.separator + "Apply" + File.separator);
            File mFile = new File(mFolder, imageUrls[posizione].substring(imageUrls[posizione].lastIndexOf('/') + 1));
            if (mFile.exists())
                mFile.delete();
            Bitmap bm = ScreenshotUtils.getScreenShot(findViewById(R.id.imageZoom));
            file = ScreenshotUtils.store(bm, imageUrls[posizione].substring(imageUrls[posizione].lastIndexOf('/') + 1), mFolder);
            if (file.exists()) {
                MediaScannerConnection.scanFile(FullscreenActivity.this,
                        new String[]{file.toString()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                Log.i("ExternalStorage", "Scanned " + path + ":");
                                Log.i("ExternalStorage", "-> uri=" + uri);
                            }
                        });
                try {
                    wallpaperManager.setBitmap(ScreenshotUtils.getScreenShot(imageZoom));
                    wallpaperManager.suggestDesiredDimensions(width, height);
                    Toast.makeText(getApplicationContext(), "Applied", Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            nascondi();
        } else {
            if (isStoragePermissionGranted())
                applyClick();
        }
    }

    /**
     * Updates the favourite icon and duplicata for the image path passed in. The lookup key is
     * Favorites folder plus the file name of img; for img "a/b/red%20car.jpg" it is "<external
     * storage>/Wallpapers/Favorites/red%20car.jpg". When the saved list is empty neither the icon
     * nor duplicata is changed.
     */
    void loadFavo(String img) {
        File mFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Wallpapers" + File.separator + "Favorites" + File.separator);
        ArrayList<String> favLink = new TinyDB(FullscreenActivity.this).getListString("FavoriteLink");
        if (favLink.size() >= 1) {
            if (favLink.contains(mFolder.toString() + File.separator + img.substring(img.lastIndexOf('/') + 1))) {
                favo.setImageResource(R.drawable.ic_favo_full);
                duplicata = true;
            } else {
                favo.setImageResource(R.drawable.ic_favo_empty);
                duplicata = false;
            }
        }
    }

    /**
     * Toggles the overlay. The info button's visibility serves as the state flag, so visible means
     * hide all and invisible means show all. The favourite category's show branch leaves the
     * download button hidden.
     */
    void nascondi() {
        if (category.equals("Favorite")) {
            if (info.getVisibility() == View.VISIBLE) {
                tbFullScreen.setVisibility(View.INVISIBLE);
                salva.setVisibility(View.INVISIBLE);
                info.setVisibility(View.INVISIBLE);
                share.setVisibility(View.INVISIBLE);
                favo.setVisibility(View.INVISIBLE);
                apply.setVisibility(View.INVISIBLE);
                adView.setVisibility(View.INVISIBLE);
            } else {
                info.setVisibility(View.VISIBLE);
                share.setVisibility(View.VISIBLE);
                favo.setVisibility(View.VISIBLE);
                apply.setVisibility(View.VISIBLE);
                adView.setVisibility(View.VISIBLE);
                tbFullScreen.setVisibility(View.VISIBLE);
            }
        } else {
            if (info.getVisibility() == View.VISIBLE) {
                tbFullScreen.setVisibility(View.INVISIBLE);
                salva.setVisibility(View.INVISIBLE);
                info.setVisibility(View.INVISIBLE);
                share.setVisibility(View.INVISIBLE);
                favo.setVisibility(View.INVISIBLE);
                apply.setVisibility(View.INVISIBLE);
                adView.setVisibility(View.INVISIBLE);
            } else {
                tbFullScreen.setVisibility(View.VISIBLE);
                salva.setVisibility(View.VISIBLE);
                info.setVisibility(View.VISIBLE);
                share.setVisibility(View.VISIBLE);
                favo.setVisibility(View.VISIBLE);
                apply.setVisibility(View.VISIBLE);
                adView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The three favourite lists are parallel, so the same index is removed from each to keep name
     * and site aligned with the file path. If img is absent nothing is written, but duplicata is
     * still cleared.
     */
    void remFavo(String img) {
        TinyDB tinydb = new TinyDB(FullscreenActivity.this);
        ArrayList<String> favLink = tinydb.getListString("FavoriteLink");
        ArrayList<String> favAuth = tinydb.getListString("FavoriteAuth");
        ArrayList<String> favLinkAuth = tinydb.getListString("FavoriteLinkAuth");
        if (favLink.contains(img)) {
            int pos = favLink.indexOf(img);
            favLink.remove(pos);
            favAuth.remove(pos);
            favLinkAuth.remove(pos);
            tinydb.putListString("FavoriteLink", favLink);
            tinydb.putListString("FavoriteAuth", favAuth);
            tinydb.putListString("FavoriteLinkAuth", favLinkAuth);
            favo.setImageResource(R.drawable.ic_favo_empty);
        }
        duplicata = false;
    }

    /**
     * Appends the image path, author and site to the three parallel favourite lists and writes
     * them back. When the list is empty the duplicata check is skipped and the first entry is
     * always added; otherwise an image already marked as favourite is not added twice.
     */
    void saveFavo(String img, String author, String link) {
        TinyDB tinydb = new TinyDB(FullscreenActivity.this);
        ArrayList<String> favLink = tinydb.getListString("FavoriteLink");
        ArrayList<String> favAuth = tinydb.getListString("FavoriteAuth");
        ArrayList<String> favLinkAuth = tinydb.getListString("FavoriteLinkAuth");
        if (!favLink.isEmpty()) {
            if (!duplicata) {
                favLink.add(img);
                favAuth.add(author);
                favLinkAuth.add(link);
                tinydb.putListString("FavoriteLink", favLink);
                tinydb.putListString("FavoriteAuth", favAuth);
                tinydb.putListString("FavoriteLinkAuth", favLinkAuth);
                duplicata = true;
                favo.setImageResource(R.drawable.ic_favo_full);
            }
        } else {
            favLink.add(img);
            favAuth.add(author);
            favLinkAuth.add(link);
            tinydb.putListString("FavoriteLink", favLink);
            tinydb.putListString("FavoriteAuth", favAuth);
            tinydb.putListString("FavoriteLinkAuth", favLinkAuth);
            duplicata = true;
            favo.setImageResource(R.drawable.ic_favo_full);
        }
    }

    /**
     * Switches between grid and single image, using the info button's visibility as the state
     * flag: invisible shows the image and buttons and hides the grid, visible does the reverse.
     */
    public void visualizza() {
        if (category.equals("Favorite")) {
            if (info.getVisibility() == View.INVISIBLE) {
                gvCategory.setVisibility(View.INVISIBLE);
                info.setVisibility(View.VISIBLE);
                share.setVisibility(View.VISIBLE);
                favo.setVisibility(View.VISIBLE);
                apply.setVisibility(View.VISIBLE);
                imageZoom.setVisibility(View.VISIBLE);
            } else {
                info.setVisibility(View.INVISIBLE);
                share.setVisibility(View.INVISIBLE);
                favo.setVisibility(View.INVISIBLE);
                apply.setVisibility(View.INVISIBLE);
                imageZoom.setVisibility(View.INVISIBLE);
                gvCategory.setVisibility(View.VISIBLE);
            }
        } else {
            if (info.getVisibility() == View.INVISIBLE) {
                gvCategory.setVisibility(View.INVISIBLE);
                salva.setVisibility(View.VISIBLE);
                info.setVisibility(View.VISIBLE);
                share.setVisibility(View.VISIBLE);
                favo.setVisibility(View.VISIBLE);
                apply.setVisibility(View.VISIBLE);
                imageZoom.setVisibility(View.VISIBLE);
            } else {
                salva.setVisibility(View.INVISIBLE);
                info.setVisibility(View.INVISIBLE);
                share.setVisibility(View.INVISIBLE);
                favo.setVisibility(View.INVISIBLE);
                apply.setVisibility(View.INVISIBLE);
                imageZoom.setVisibility(View.INVISIBLE);
                gvCategory.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Loads the arrays for the stored category and shows the image at posizione straight away,
     * without the grid.
     */
    public void caricaSingola() {
        if (category.equals("Favorite")) {
            try {
                TinyDB tinyDB = new TinyDB(getApplicationContext());

                arrayListLink = tinyDB.getListString(category + "Link");
                imageUrls = arrayListLink.toArray(new String[arrayListLink.size()]);
                arrayListAuth = tinyDB.getListString(category + "Auth");
                authNames = arrayListAuth.toArray(new String[arrayListAuth.size()]);
                arrayListLinkAuth = tinyDB.getListString(category + "LinkAuth");
                authUrls = arrayListLinkAuth.toArray(new String[arrayListLinkAuth.size()]);
                // If posizione is past the end of any array, an ArrayIndexOutOfBoundsException is
                // thrown and caught below, and the remaining setup is skipped.
                message = getResources().getString(R.string.author) + ": " + authNames[posizione] + "\n" + getResources().getString(R.string.authorSite) + ": " + authUrls[posizione];
                imageZoom.setImage(ImageSource.uri(imageUrls[posizione]));
                gvCategory.setVisibility(View.INVISIBLE);
                info.setVisibility(View.VISIBLE);
                share.setVisibility(View.VISIBLE);
                favo.setVisibility(View.VISIBLE);
                apply.setVisibility(View.VISIBLE);
                imageZoom.setVisibility(View.VISIBLE);
                loadFavo(imageUrls[posizione]);
            } catch (ArrayIndexOutOfBoundsException e) {
            }
        } else {
            try {
                TinyDB tinyDB = new TinyDB(getApplicationContext());

                arrayListLink = tinyDB.getListString(category + "Link");
                imageUrls = arrayListLink.toArray(new String[arrayListLink.size()]);
                // generarsz has to run before getHD, because getHD may read rszHD[posizione] and
                // rszHD is created here.
                generarsz(imageUrls);
                arrayListAuth = tinyDB.getListString(category + "Auth");
                authNames = arrayListAuth.toArray(new String[arrayListAuth.size()]);
                arrayListLinkAuth = tinyDB.getListString(category + "LinkAuth");
                authUrls = arrayListLinkAuth.toArray(new String[arrayListLinkAuth.size()]);
                message = getResources().getString(R.string.author) + ": " + authNames[posizione] + "\n" + getResources().getString(R.string.authorSite) + ": " + authUrls[posizione];
                url = getHD();
                url = url.replace(" ", "%20");
                new ApplyBmapFromUrl().execute(url);
                gvCategory.setVisibility(View.INVISIBLE);
                salva.setVisibility(View.VISIBLE);
                info.setVisibility(View.VISIBLE);
                share.setVisibility(View.VISIBLE);
                favo.setVisibility(View.VISIBLE);
                apply.setVisibility(View.VISIBLE);
                imageZoom.setVisibility(View.VISIBLE);
                loadFavo(imageUrls[posizione]);
            } catch (ArrayIndexOutOfBoundsException e) {
            }
        }
    }

    /**
     * Loads the same parallel arrays as caricaSingola and hands the grid an adapter and scroll
     * listener for the category; no index is read, so empty lists do not throw here.
     */
    public void caricaGrid() {
        if (category.equals("Favorite")) {
            TinyDB tinyDB = new TinyDB(getApplicationContext());
            arrayListLink = tinyDB.getListString(category + "Link");
            imageUrls = arrayListLink.toArray(new String[arrayListLink.size()]);
            arrayListAuth = tinyDB.getListString(category + "Auth");
            authNames = arrayListAuth.toArray(new String[arrayListAuth.size()]);
            arrayListLinkAuth = tinyDB.getListString(category + "LinkAuth");
            authUrls = arrayListLinkAuth.toArray(new String[arrayListLinkAuth.size()]);
            gvCategory.setAdapter(new GridViewAdapter(FullscreenActivity.this, category));
            gvCategory.setOnScrollListener(new ScrollListner(FullscreenActivity.this));
        } else {
            TinyDB tinyDB = new TinyDB(getApplicationContext());
            arrayListLink = tinyDB.getListString(category + "Link");
            imageUrls = arrayListLink.toArray(new String[arrayListLink.size()]);
            generarsz(imageUrls);
            arrayListAuth = tinyDB.getListString(category + "Auth");
            authNames = arrayListAuth.toArray(new String[arrayListAuth.size()]);
            arrayListLinkAuth = tinyDB.getListString(category + "LinkAuth");
            authUrls = arrayListLinkAuth.toArray(new String[arrayListLinkAuth.size()]);
            gvCategory.setAdapter(new GridViewAdapter(FullscreenActivity.this, category));
            gvCategory.setOnScrollListener(new ScrollListner(FullscreenActivity.this));
        }
    }

    /**
     * Both callers pass imageUrls itself, so the first loop encodes spaces in place and the second
     * loop sees the encoded strings. Example: "a/b/red car.jpg" becomes "a/b/red%20car.jpg", and
     * its rszHD entry is "a/b/HD/red%20car.jpg".
     */
    public void generarsz(String[] imageUrl) {
        for (int i = 0; i < imageUrl.length; i++)
            imageUrls[i] = imageUrl[i].replaceAll(" ", "%20");
        rszHD = new String[imageUrl.length];
        // the resized HD version lives in an "HD" subfolder next to the original
        for (int i = 0; i < imageUrl.length; i++) {
            // A string with no '/' gives -1 here, and insert then throws
            // StringIndexOutOfBoundsException, so every URL must contain a slash.
            int position = imageUrl[i].lastIndexOf("/");
            StringBuilder hdUrl = new StringBuilder(imageUrl[i]);
            hdUrl.insert(position, "/HD");
            rszHD[i] = hdUrl.toString();
        }
    }

    /**
     * Returns true at once when the permission is already held; otherwise it starts the system
     * request with code 1 and returns false, and the caller's action resumes in
     * onRequestPermissionsResult.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    /**
     * With the "preview4K" preference set, the full-size URL is shown; otherwise the smaller "/HD"
     * one. rszHD must already be filled by generarsz.
     */
    public String getHD() {
        if (prefs.getBoolean("preview4K", false))
            return imageUrls[posizione];
        else
            return rszHD[posizione];
    }

    /**
     * Opens the finished download in an image viewer and does nothing when there is no file. From
     * Nougat on it passes a FileProvider content URI with the authority "<package>.provider" and
     * grants read access, since file URIs cannot be handed to other apps there.
     */
    public void apri() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        if (downloadedFile != null) {
            if (downloadedFile.exists()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri photoURI = FileProvider.getUriForFile(
                            getApplicationContext(),
                            getApplicationContext()
                                    .getPackageName() + ".provider", downloadedFile);
                    intent.setDataAndType(photoURI, "image/*");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                } else {
                    intent.setDataAndType(Uri.fromFile(downloadedFile), "image/*");
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Resumes the action stored in requestSource when the first result is granted; the request
     * code is not checked. A denial only shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestSource == 0)
                downloadClick();
            if (requestSource == 2)
                shareClick();
            if (requestSource == 1)
                applyClick();
            if (requestSource == 3)
                favoClick();
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            Toast.makeText(this, "Permession Denied!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens an HTTP connection, decodes the whole stream into a bitmap and also stores it in
     * bmapImg. It returns null on an IOException, and it also gives null when BitmapFactory cannot
     * decode the data.
     */
    public Bitmap downloadBitmap(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bmapImg = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return bmapImg;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends the file through the system share chooser as image/png, using a FileProvider URI from
     * Nougat on and a file URI before that; a null file is ignored.
     */
    public void Share(File file) {
        if (file != null && file.toString() != "") {
            Intent share = new Intent(Intent.ACTION_SEND);
            Uri photoURI = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                photoURI = FileProvider.getUriForFile(
                        getApplicationContext(),
                        getApplicationContext()
                                .getPackageName() + ".provider", file);
            else
                photoURI = Uri.fromFile(file);
            share.setType("image/png");
            share.putExtra(Intent.EXTRA_STREAM, photoURI);
            startActivity(Intent.createChooser(share, "Share Image"));
        }
    }

    /**
     * Uses the layout's toolbar as the action bar without a title; its back arrow goes through
     * onBackPressed, so it follows the same grid or close logic.
     */
    private void initToolbar() {
        setSupportActionBar(tbFullScreen);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        if (tbFullScreen != null) {
            tbFullScreen.setNavigationIcon(R.drawable.ic_action_arrow_back);
            tbFullScreen.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    /**
     * Reads the current display's pixel size into width and height.
     */
    public void GetScreenWidthHeight() {
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;
    }

    /**
     * A network that is still connecting counts as online.
     */
    public boolean isOnline() {
        // getActiveNetworkInfo gives null when there is no active network, which counts as
        // offline.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting())
            return true;
        return false;
    }

    /**
     * In single mode back closes the activity. In grid mode with an image open, the overlay is
     * first made visible if needed, so visualizza's visible branch runs and returns to the grid.
     * With the grid showing, back closes the activity.
     */
    @Override
    public void onBackPressed() {
        if (singola)
            super.onBackPressed();
        else if (gvCategory.getVisibility() == View.INVISIBLE) {
            if (info.getVisibility() == View.INVISIBLE)
                nascondi();
            visualizza();
        } else
            super.onBackPressed();
    }

    /**
     * Loads the preview bitmap for the single view behind a spinner; doInBackground leaves the
     * result in bmapImg rather than returning it.
     */
    private class ApplyBmapFromUrl extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(FullscreenActivity.this);
            pd.setMessage("Downloading file..");
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(true);
            pd.show();
        }

        @Override
        protected String doInBackground(String... sUrl) {
            try {
                bmapImg = downloadBitmap(sUrl[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Nothing in this task calls publishProgress, so this method is not reached.
            pd.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String unused) {
            try {
                // A failed download leaves bmapImg null and the view keeps its current image; the
                // dialog is dismissed either way.
                if (bmapImg != null) {
                    imageZoom.setImage(ImageSource.bitmap(bmapImg));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            pd.dismiss();
        }
    }

    /**
     * Saves the full-size image to Wallpapers/<category><posizione>.jpg, e.g. "Nature3.jpg",
     * reporting progress as a percentage, then scans the file and opens it.
     */
    private class DownloadFileFromURL extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pBar = new ProgressDialog(FullscreenActivity.this);
            pBar.setMessage("Downloading file..");
            pBar.setIndeterminate(false);
            pBar.setMax(100);
            pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pBar.setCancelable(true);
            pBar.show();
        }

        @Override
        protected String doInBackground(String... sUrl) {
            int count;
            // Reset first, so after a failure before the file is created onPostExecute finds null
            // and neither scans nor opens anything.
            downloadedFile = null;
            try {
                URL url = new URL(sUrl[0]);
                URLConnection conection = url.openConnection();
                conection.connect();
                // The first connection is used only for the content length; the data itself is
                // read from a second stream opened by openStream.
                int lenghtOfFile = conection.getContentLength();
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                File mFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Wallpapers" + File.separator);
                // mkdirs creates Wallpapers if needed; an existing folder is left as is.
                mFolder.mkdirs();
                downloadedFile = new File(mFolder, nameImg + category + posizione + ".jpg");
                OutputStream output = new FileOutputStream(downloadedFile.getAbsolutePath());
                byte data[] = new byte[1024];
                long total = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // total is a long, so total * 100 does not overflow on large files. Example:
                    // 512000 of 2048000 bytes gives 25.
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
                Log.e("Error:", " " + e.getMessage());
                // On any failure the partly written file is deleted, so apri later finds it
                // missing and opens nothing.
                if (downloadedFile != null)
                    downloadedFile.delete();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            pBar.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String unused) {
            // The dialog is dismissed before the scan; the finally block runs apri even if
            // starting the scan throws.
            pBar.dismiss();
            try {
                if (downloadedFile != null && downloadedFile.exists())
                    MediaScannerConnection.scanFile(FullscreenActivity.this,
                            new String[]{downloadedFile.toString()}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                }
                            });
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                apri();
            }
        }
    }

    /**
     * No extra work on resume; the image state set in onCreate stays as it was.
     */
    @Override
    public void onResume() {
        super.onResume();
    }
}
