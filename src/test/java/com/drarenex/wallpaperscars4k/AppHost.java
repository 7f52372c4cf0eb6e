/*
 * Test support shared by the Robolectric tests. It writes the hand-over values into
 * SharedPreferences and TinyDB, serves dummy images from a local HTTP server, and starts
 * FullscreenActivity with AsyncTasks on real, counted threads. After each action it waits until
 * that work is done. Tests call serve and store (or openSecond), then start, then click or
 * answerPermission, each of which settles. running and requested are static, so they are shared by
 * every test in the JVM. Because requested keeps growing across tests, tests look at its last
 * entry or use contains.
 */
package com.drarenex.wallpaperscars4k;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test code: does the part of the screen that opens FullscreenActivity (stores what it hands over,
 * then starts it) and lets the activity's background work finish, as the device would.
 */
class AppHost {

    /**
     * Counts AsyncTasks whose thread has started but not yet returned; settle keeps waiting while
     * this is above zero.
     */
    static final AtomicInteger running = new AtomicInteger();
    /**
     * Raw request paths, in arrival order. The list is synchronized because server threads append
     * to it while tests read it.
     */
    static final List<String> requested = Collections.synchronizedList(new ArrayList<>());

    static void store(String category, String[] links, String[] auths, String[] sites,
                      boolean singola, int posizione, boolean preview4K) {
        Application app = RuntimeEnvironment.getApplication();
        // These are the keys the activity reads. As the tests show, singola with posizione opens
        // that image directly, and preview4K makes opening fetch the original instead of the HD
        // copy. commit writes synchronously, so the values are in place before start.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("categoria", category).putBoolean("singola", singola)
                .putInt("posizione", posizione).putBoolean("preview4K", preview4K).commit();
        TinyDB tinyDB = new TinyDB(app);
        // The three lists are keyed by category plus a suffix and are read in parallel by index.
        // For Nature they are NatureLink, NatureAuth and NatureLinkAuth.
        tinyDB.putListString(category + "Link", new ArrayList<>(Arrays.asList(links)));
        tinyDB.putListString(category + "Auth", new ArrayList<>(Arrays.asList(auths)));
        tinyDB.putListString(category + "LinkAuth", new ArrayList<>(Arrays.asList(sites)));
    }

    /**
     * Serves one small JPEG for every path on 127.0.0.1, at a free port, and records the paths.
     */
    static String serve() throws IOException {
        // A black 64x48 JPEG is encoded once, and every request gets the same bytes.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // getRawPath keeps the percent-encoding, so a file name with a space is recorded with
            // %20.
            requested.add(exchange.getRequestURI().getRawPath());
            exchange.sendResponseHeaders(200, jpeg.size());
            exchange.getResponseBody().write(jpeg.toByteArray());
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Starts on a category of two served images and opens the second from the grid.
     */
    static FullscreenActivity openSecond() throws IOException {
        String base = serve();
        // The Nature category gets two images under /c/, with single mode off, position 0 and HD
        // opening.
        store("Nature", new String[]{base + "/c/a.jpg", base + "/c/b.jpg"}, new String[]{"Ann", "Bob"},
                new String[]{"http://a.example", "http://b.example"}, false, 0, false);
        FullscreenActivity activity = start();
        // Position 1 selects the second image.
        activity.gvCategory.performItemClick(null, 1, 1);
        settle();
        return activity;
    }

    static FullscreenActivity start() {
        // AsyncTasks run on threads that are counted, so that settle knows when they are done.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            running.incrementAndGet();
            // Each task runs on its own thread, so tasks really do their network and disk work
            // concurrently with the main looper.
            new Thread(() -> {
                try {
                    task.run();
                } finally {
                    // The decrement sits in finally so the count stays right even when a task
                    // throws.
                    running.decrementAndGet();
                }
            }).start();
        });
        // FileProvider keeps the roots it has read, and each Robolectric test has its own storage.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // setup runs create, start, postCreate, resume and visible, so the activity is fully shown
        // before settling.
        FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        settle();
        return activity;
    }

    /**
     * Runs the main looper until no background task is left, at most 20 s.
     */
    static void settle() {
        // The 20 s deadline stops a stuck task from hanging the run. settle then simply returns,
        // and the test's assertions decide the outcome.
        long end = System.currentTimeMillis() + 20000;
        // Both conditions are checked each round, because a finishing task posts its result to the
        // main looper after the counter has dropped.
        do {
            // Each round advances the paused main looper by 20 ms, running due callbacks such as
            // task results, then gives background threads 20 ms of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep();
        } while ((running.get() > 0 || !shadowOf(Looper.getMainLooper()).isIdle()) && System.currentTimeMillis() < end);
    }

    /**
     * Waits, at most the given time, until every cell shown by the grid has its thumbnail; returns
     * how many do.
     */
    static int thumbnails(ViewGroup grid, long millis) {
        long end = System.currentTimeMillis() + millis;
        int loaded;
        // Settles repeatedly until every shown cell has a drawable or time runs out. For example,
        // with 3 cells and only one loaded at the deadline, it returns 1.
        do {
            settle();
            loaded = 0;
            // Only children the grid has laid out are counted, not the adapter's full count.
            for (int i = 0; i < grid.getChildCount(); i++)
                if (((ImageView) grid.getChildAt(i)).getDrawable() != null)
                    loaded++;
        } while (loaded < grid.getChildCount() && System.currentTimeMillis() < end);
        return loaded;
    }

    /**
     * Answers the activity's last permission request as the user would, through the same path
     * as the system, which also ends the pending request.
     */
    static void answerPermission(FullscreenActivity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Granting on the application shadow first makes later permission checks agree with the
        // result handed to the activity.
        if (grant)
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        // Every permission in the request gets the same answer.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // The result goes through Activity's dispatchRequestPermissionsResult, called by
        // reflection, so the activity's onRequestPermissionsResult runs just as it would after the
        // system dialog.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, answer));
        settle();
    }

    static void click(View view) {
        view.performClick();
        settle();
    }

    /**
     * Taps the toolbar's navigation arrow.
     */
    static void arrow(FullscreenActivity activity) {
        // The navigation arrow is the toolbar's ImageButton child, and every ImageButton child
        // found is clicked.
        for (int i = 0; i < activity.tbFullScreen.getChildCount(); i++)
            if (activity.tbFullScreen.getChildAt(i) instanceof ImageButton)
                click(activity.tbFullScreen.getChildAt(i));
    }

    private static void sleep() {
        try {
            // Sleeping gives time to the background threads. An interrupt is restored rather than
            // swallowed.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
