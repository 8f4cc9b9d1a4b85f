/*
 * Full-screen pinch-zoom viewer for an ad's images, built from the intent extras: the main image
 * followed by each gallery URL, starting at index pos. The next and previous buttons step through
 * that list and wrap around at both ends. Each image is loaded with Glide as a bitmap and scaled
 * to the screen width with its aspect ratio kept. Zoomy handles pinch zoom on the ImageView. If
 * any extra is missing or unparseable, nothing loads and the buttons stay unbound.
 */
package com.sytelor.app.charsoogh.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.sytelor.app.android.R;

import com.ablanco.zoomy.Zoomy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PinchZoom extends ToolbarActivity {

    ImageView imageView;
    int position = 0;

    /**
     * Glide delivers the bitmap asynchronously, and onResourceReady scales it to the display
     * width. For example, an 800×600 bitmap on a 1080-pixel-wide screen becomes 1080×810. Zoomy is
     * registered on the same ImageView on every call.
     */
    private void loadImage(String imageUrl) {
        RequestBuilder<Bitmap> requestBuilder = Glide.with(this)
                .asBitmap();
        requestBuilder.load(imageUrl);
        requestBuilder.into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                try {
                    int bitmapWidth = bitmap.getWidth();
                    int bitmapHeight = bitmap.getHeight();
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    int newWidth = displayMetrics.widthPixels;
                    int newHeight = (int) (newWidth / ((float) bitmapWidth) * bitmapHeight);
                    // If either size comes out as zero or negative, the unscaled bitmap is shown
                    // instead.
                    if (bitmap != null && newWidth > 0 && newHeight > 0) {
                        bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
                        imageView.setImageBitmap(bitmap);
                    } else {
                        imageView.setImageBitmap(bitmap);
                    }
                } catch (Exception ignore) {
                }
            }
        });

        Zoomy.Builder builder = new Zoomy.Builder(this);
        builder.target(imageView);
        builder.register();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pinch_zoom_activity);

        imageView = findViewById(R.id.imageView);

        try {

            // "image" is the main URL, and "gallery" is a JSON array of objects with a "url"
            // field. "pos" is a string index into the combined list, where 0 is the main image and
            // gallery entry i sits at i + 1.
            String mainImage = getIntent().getExtras().getString("image");
            String images = getIntent().getExtras().getString("gallery");
            position = Integer.parseInt(getIntent().getExtras().getString("pos"));

            JSONArray json = new JSONArray(images);
            final List<String> imageUrls = new ArrayList<>();
            imageUrls.add(mainImage);
            if (json.length() > 0) {
                for (int i = 0; i < json.length(); i++) { // first is main image
                    JSONObject obj = json.getJSONObject(i);
                    imageUrls.add(obj.get("url").toString());
                }
            }

            // An out-of-range pos throws here, so no image loads and no button is bound.
            loadImage(imageUrls.get(position));

            findViewById(R.id.next_iv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Wraps forward: with 3 images, position 2 becomes 3, exceeds lastIndex 2, and
                    // resets to 0.
                    position++;
                    int lastIndex = imageUrls.size() - 1;
                    if (position > lastIndex) {
                        position = 0;
                    }
                    loadImage(imageUrls.get(position));
                }
            });

            findViewById(R.id.prev_iv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Wraps backward from the first image to the last.
                    if (position == 0) {
                        position = imageUrls.size() - 1;
                    } else {
                        position--;
                    }
                    loadImage(imageUrls.get(position));
                }
            });

            findViewById(R.id.close_iv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PinchZoom.this.finish();
                }
            });

            Zoomy.Builder builder = new Zoomy.Builder(this);
            builder.target(imageView);
            builder.register();

            // With only the main image, there is nothing to step to, so both arrows are hidden.
            if (imageUrls.size() == 1) {
                findViewById(R.id.next_iv).setVisibility(View.GONE);
                findViewById(R.id.prev_iv).setVisibility(View.GONE);
            }

        } catch (Exception ignored) {
        }

    }
}
