package org.imaginativeworld.whynotimagecarousel.model;

/**
 * A stand-in for the image carousel library's item (org.imaginativeworld.whynotimagecarousel),
 * which no registry serves: an image given by URL or by drawable resource id.
 */
public class CarouselItem {
    //region Private members
    private final String _imageUrl;
    private final Integer _imageDrawable;
    //endregion

    //region Constructors
    public CarouselItem(String imageUrl) {
        _imageUrl = imageUrl;
        _imageDrawable = null;
    }

    public CarouselItem(int imageDrawable) {
        _imageUrl = null;
        _imageDrawable = imageDrawable;
    }
    //endregion

    //region Public methods
    public String getImageUrl() {
        return _imageUrl;
    }

    public Integer getImageDrawable() {
        return _imageDrawable;
    }
    //endregion
}
