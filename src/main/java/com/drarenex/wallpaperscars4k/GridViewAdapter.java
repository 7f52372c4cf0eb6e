/*
 * Fills the category grid with one thumbnail cell per entry of the hosting FullscreenActivity's
 * imageUrls array, read once when the adapter is built. Cells are ImageViews whose height is a
 * third of the screen width. Recycled cells are reused as they are. Each cell is filled by a
 * Picasso request that crops the image to fit the cell.
 */
package com.drarenex.wallpaperscars4k;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * One thumbnail per image of the activity's category, in the order of its imageUrls. Favorites
 * are saved captures read from their paths; other categories are downloaded from their URLs.
 * Requests are tagged with the context, so that ScrollListner can pause and resume them.
 */
public class GridViewAdapter extends BaseAdapter {

    private Context context;
    private String category;
    private String[] imageUrls;

    public GridViewAdapter(Context context, String category) {
        this.context = context;
        this.category = category;
        // The context must be a FullscreenActivity or this cast throws ClassCastException. The
        // array reference is kept, so if that field is later given a new array, the adapter keeps
        // the old one.
        this.imageUrls = ((FullscreenActivity) context).imageUrls;
    }

    @Override
    public int getCount() {
        return imageUrls.length;
    }

    @Override
    public Object getItem(int position) {
        return imageUrls[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a new cell gets its size and scale type here; a recycled convertView already
        // carries both.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(context);
            // Row height is a third of the screen width, so a 1080 px wide screen gives 360 px
            // rows, while the width fills the column.
            int size = parent.getResources().getDisplayMetrics().widthPixels / 3;
            imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // Only the exact string "Favorite" loads from disk; any other category is loaded as a URL.
        if (category.equals("Favorite"))
            Picasso.with(context).load(new File(imageUrls[position])).tag(context).fit().centerCrop().into(imageView);
        else
            Picasso.with(context).load(imageUrls[position]).tag(context).fit().centerCrop().into(imageView);
        return imageView;
    }
}
