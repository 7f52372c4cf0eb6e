/*
 * Ties the grid's scroll state to Picasso's per-tag pausing. It uses the same context that
 * GridViewAdapter uses as the tag for its requests, so thumbnails queue during a fling instead of
 * loading.
 */
package com.drarenex.wallpaperscars4k;

import android.content.Context;
import android.widget.AbsListView;

import com.squareup.picasso.Picasso;

/**
 * Pauses the thumbnail requests tagged with the context while the grid flings, and resumes them
 * when it scrolls slowly or rests.
 */
public class ScrollListner implements AbsListView.OnScrollListener {

    private Context context;

    public ScrollListner(Context context) {
        this.context = context;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Every state other than a fling resumes the tag, covering both idle and touch scrolling.
        if (scrollState == SCROLL_STATE_FLING)
            Picasso.with(context).pauseTag(context);
        else
            Picasso.with(context).resumeTag(context);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
