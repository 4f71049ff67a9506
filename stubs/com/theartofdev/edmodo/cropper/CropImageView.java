// Replacement for the Android-Image-Cropper library, which no registry serves:
// only holds the Guidelines option that CropImage.ActivityBuilder takes.
package com.theartofdev.edmodo.cropper;

public final class CropImageView {

    public enum Guidelines { ON }

    private CropImageView() {
    }
}
