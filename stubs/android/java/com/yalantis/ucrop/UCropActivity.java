// Stand-in for uCrop's cropping screen (see UCrop). It shows nothing: it centre-crops the source
// image to the requested aspect ratio, scales it down to the maximum size, writes it as JPEG to
// the destination uri and returns RESULT_OK, or RESULT_CANCELED when any step fails.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;

import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri source = intent.getParcelableExtra(UCrop.EXTRA_SOURCE);
        Uri output = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT);
        try {
            Bitmap cropped = crop(source,
                    intent.getFloatExtra(UCrop.EXTRA_RATIO_X, 0), intent.getFloatExtra(UCrop.EXTRA_RATIO_Y, 0),
                    intent.getIntExtra(UCrop.EXTRA_MAX_WIDTH, 0), intent.getIntExtra(UCrop.EXTRA_MAX_HEIGHT, 0));
            OutputStream out = getContentResolver().openOutputStream(output);
            try {
                if (!cropped.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                    throw new IllegalStateException("JPEG encoding failed");
                }
            } finally {
                out.close();
            }
            // The result carries only the output uri; uCrop's own screen also returns the crop's
            // aspect ratio, image width and height, and offsets as extras.
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT, output));
        } catch (Exception e) {
            e.printStackTrace();
            // A failure gives RESULT_CANCELED with no error extra, whereas uCrop reports it as
            // UCrop.RESULT_ERROR with a throwable read through UCrop.getError and keeps
            // RESULT_CANCELED for a user who leaves the screen.
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * A zero ratio keeps the whole image; a zero maximum leaves that side uncapped.
     */
    private Bitmap crop(Uri source, float ratioX, float ratioY, int maxWidth, int maxHeight) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(source, options);
        // Halve while the decoded image still covers the maximum size, to save memory.
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (maxWidth > 0 && maxHeight > 0
                && options.outWidth / (options.inSampleSize * 2) >= maxWidth
                && options.outHeight / (options.inSampleSize * 2) >= maxHeight) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = decode(source, options);
        if (bitmap == null) {
            throw new IllegalArgumentException("Cannot decode " + source);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int cropWidth = width;
        int cropHeight = height;
        if (ratioX > 0 && ratioY > 0) {
            if (width * ratioY > height * ratioX) {
                cropWidth = Math.max(1, Math.round(height * ratioX / ratioY));
            } else {
                cropHeight = Math.max(1, Math.round(width * ratioY / ratioX));
            }
        }
        float scale = 1f;
        if (maxWidth > 0) {
            scale = Math.min(scale, (float) maxWidth / cropWidth);
        }
        if (maxHeight > 0) {
            scale = Math.min(scale, (float) maxHeight / cropHeight);
        }
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        return Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2,
                cropWidth, cropHeight, matrix, true);
    }

    private Bitmap decode(Uri source, BitmapFactory.Options options) throws Exception {
        InputStream in = getContentResolver().openInputStream(source);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
