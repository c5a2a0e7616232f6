package com.torbefen;

import android.content.res.AssetFileDescriptor;
import android.graphics.ImageDecoder;
import java.io.FileInputStream;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

/**
 * Robolectric's legacy ImageDecoder cannot read a file descriptor on SDK 35, so ImageView.setImageURI of a
 * picked photo fails; this reads the file's bytes instead (tests that show a picked image use it in @Config).
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class FileImageDecoder extends ShadowImageDecoder {
    @Implementation
    protected static ImageDecoder createFromAssetFileDescriptor(AssetFileDescriptor afd, boolean preferAnimation,
            ImageDecoder.Source src) throws IOException {
        byte[] bytes = new FileInputStream(afd.getFileDescriptor()).readAllBytes();
        return nCreate(bytes, 0, bytes.length, preferAnimation, src);
    }
}
