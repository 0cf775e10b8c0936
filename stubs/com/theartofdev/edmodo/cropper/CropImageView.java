/* Part of the working replacement of Android-Image-Cropper (com.theartofdev.edmodo.cropper): only the CropImageView options that callers pass to CropImage.activity(); the view itself is not rebuilt. */
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    /**
     * Shape of the crop window on screen; the result is the rectangle around it either way.
     */
    public enum CropShape {
        OVAL
    }

    /**
     * How the cropped image is fitted to the requested size.
     */
    public enum RequestSizeOptions {
        /**
         * Scaled down, keeping its aspect ratio, until it fits inside the requested width and
         * height; a smaller image stays as it is.
         */
        RESIZE_INSIDE
    }
}
