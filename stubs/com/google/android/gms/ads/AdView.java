/*
 * Stand-in for the ad service's banner view, which can't be had here. It is an empty view that
 * takes a request and shows nothing; the activity hides and shows it with its controls.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * This extends plain View, while the real banner is a ViewGroup holding the ad.
 */
public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This does nothing, while the real banner fetches an ad and notifies its listener.
     */
    public void loadAd(AdRequest adRequest) {
    }
}
