// Stand-in for Android-Image-Cropper (com.theartofdev.edmodo.cropper, not served here): crops the
// picked image around its centre to the requested aspect ratio, without showing a cropping screen,
// and returns a JPEG in the cache folder.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The crop is always the largest centred window of the asked ratio, where the real activity lets
 * the user move and resize it; 4000x3000 at 1:1 keeps 3000x3000 from x=500.
 */
public class CropImageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        Uri source = in.getParcelableExtra(CropImage.EXTRA_SOURCE);
        int ax = in.getIntExtra(CropImage.EXTRA_ASPECT_X, 0), ay = in.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0);
        Intent out = new Intent();
        try {
            Bitmap image;
            try (InputStream is = getContentResolver().openInputStream(source)) {
                image = BitmapFactory.decodeStream(is);
            }
            if (image == null) throw new IOException("Not an image: " + source);
            int w = image.getWidth(), h = image.getHeight();
            if (ax > 0 && ay > 0) {
                if ((long) w * ay > (long) h * ax) w = (int) ((long) h * ax / ay);
                else h = (int) ((long) w * ay / ax);
            }
            Bitmap cropped = Bitmap.createBitmap(image, (image.getWidth() - w) / 2, (image.getHeight() - h) / 2, w, h);
            File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
            try (OutputStream os = new FileOutputStream(file)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, os);
            }
            out.putExtra(CropImage.EXTRA_RESULT, new CropImage.ActivityResult(Uri.fromFile(file), null));
            setResult(RESULT_OK, out);
        } catch (Exception e) {
            out.putExtra(CropImage.EXTRA_RESULT, new CropImage.ActivityResult(null, e));
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, out);
        }
        finish();
    }
}
