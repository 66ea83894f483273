/*
 * Lets callers fetch the current image, either as an ImageManager.IImage or as its Uri.
 */
package com.ap.SnapPhoto_Free;

import android.net.Uri;

interface SelectedImageGetter {
    ImageManager.IImage getCurrentImage();

    Uri getCurrentImageUri();
}
