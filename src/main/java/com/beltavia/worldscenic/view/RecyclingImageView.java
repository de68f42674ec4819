package com.beltavia.worldscenic.view;

import android.content.Context;
import android.widget.ImageView;

/**
 * The ImageView of the wallpaper grid's cells.
 */
public class RecyclingImageView extends ImageView {

    public RecyclingImageView(Context context) {
        super(context);
    }
}
