/*
 * Turns what a view currently displays into a bitmap and writes bitmaps out as PNG files. Callers
 * capture the view first, then store the result under a folder and name of their choosing.
 */
package com.drarenex.wallpaperscars4k;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Captures a view as it is shown now and stores captures as image files.
 */
public class ScreenshotUtils {

    /**
     * Draws the view, with its current pan and crop, into a bitmap of the view's size.
     */
    public static Bitmap getScreenShot(View view) {
        // The view must already be laid out, because a width or height of 0 makes createBitmap
        // throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Writes bm as PNG to folder/fileName, creating the folder when it is missing, and returns
     * that file. On a write error the file may not exist, which the callers check.
     */
    public static File store(Bitmap bm, String fileName, File folder) {
        // The result of mkdirs is ignored: an existing folder is fine, and a folder that could not
        // be made shows up as the IOException below.
        folder.mkdirs();
        File file = new File(folder, fileName);
        try {
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality of 100 has no effect, and the bytes are PNG even
            // when the name ends in .jpg, as the tests' b.jpg captures do.
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }
}
