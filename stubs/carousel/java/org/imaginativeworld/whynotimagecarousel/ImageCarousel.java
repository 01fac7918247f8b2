package org.imaginativeworld.whynotimagecarousel;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.lifecycle.Lifecycle;

import java.util.List;

import org.imaginativeworld.whynotimagecarousel.model.CarouselItem;

/**
 * A stand-in for the image carousel library (org.imaginativeworld.whynotimagecarousel), which no
 * registry serves: a horizontal, scrollable row of the items' images, with only the members the app
 * calls.
 */
public class ImageCarousel extends HorizontalScrollView {
    //region Static
    private static final String TAG = ImageCarousel.class.getName();
    //endregion

    //region Private members
    private final LinearLayout _row;
    //endregion

    //region Constructors
    public ImageCarousel(Context context, AttributeSet attrs) {
        super(context, attrs);
        _row = new LinearLayout(context);
        addView(_row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }
    //endregion

    //region Public methods
    public void registerLifecycle(Lifecycle lifecycle) {
        // Nothing scrolls on its own here, so there is nothing to pause or resume.
    }

    public void setData(List<CarouselItem> data) {
        _row.removeAllViews();
        for (CarouselItem item : data) {
            // Url items are not fetched: the stand-in loads no images from the network.
            if (item.getImageDrawable() == null) {
                Log.w(TAG, "setData: url item is not shown, url=" + item.getImageUrl());
                continue;
            }
            ImageView image = new ImageView(getContext());
            image.setAdjustViewBounds(true);
            image.setImageResource(item.getImageDrawable());
            _row.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }
    //endregion
}
