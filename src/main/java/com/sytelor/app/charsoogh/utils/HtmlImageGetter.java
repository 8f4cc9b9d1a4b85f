/*
 * Supplies images for Html.fromHtml text shown in a TextView. getDrawable returns a placeholder at
 * once, and an AsyncTask loads the real image with Glide in the background. The returned
 * LevelListDrawable holds the placeholder at level 0. When the load finishes, the image is added
 * as level 1, the bounds are resized to the view width, and the text is set again so the view
 * redraws.
 */
package com.sytelor.app.charsoogh.utils;

import com.bumptech.glide.Glide;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.AsyncTask;
import android.text.Html;
import android.widget.TextView;

import com.sytelor.app.android.R;

public class HtmlImageGetter implements Html.ImageGetter{
    public Context context ;
    public TextView textView ;
    public HtmlImageGetter(TextView textView , Context context) {
        this.textView = textView ;
        this.context = context;
    }
    @Override
    public Drawable getDrawable(String source) {
        LevelListDrawable levelListDrawable = new LevelListDrawable();
        Drawable emptyDrawable = context.getResources().getDrawable(R.drawable.ic_empty);
        levelListDrawable.addLevel(0, 0, emptyDrawable);
        levelListDrawable.setBounds(0, 0, emptyDrawable.getIntrinsicWidth(), emptyDrawable.getIntrinsicHeight());

        // Each image source gets its own task. The placeholder drawable is passed along so the
        // task can fill it in later.
        new ImageFetchTask(context).execute(source, levelListDrawable);

        return levelListDrawable;
    }
    class ImageFetchTask extends AsyncTask<Object, Void, Drawable> {
        private LevelListDrawable drawable;
        Context context ;
        public ImageFetchTask(Context c){
            context=c;
        }

        @Override
        protected Drawable doInBackground(Object... params) {
            String source = (String) params[0];
            drawable = (LevelListDrawable) params[1];
            try {
                // submit().get() blocks this background thread until Glide finishes. Any failure
                // returns null, and the placeholder stays.
                return Glide.
                        with(context).
                        load(source).
                        submit().
                        get();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Drawable result) {
            if (result != null) {
                try {
                    // A result that is not a BitmapDrawable throws here and is swallowed, leaving
                    // the placeholder in place.
                    Bitmap bitmap = ((BitmapDrawable)result).getBitmap();

                    float imageHeight=bitmap.getHeight();

                    float imageWidth=bitmap.getWidth();
                    int containerWidth = textView.getWidth();
                    // Height keeps the aspect ratio. In a 1080 px view at density 3, a 400x200
                    // image gets 1080-60=1020 wide and 510 high, while a 2000x1000 image gets
                    // 1080x540. A view not yet laid out has width 0, which gives the image zero
                    // size.
                    if(containerWidth>imageWidth) {
                        float scaledWidth = containerWidth - General.dpToPx(context, 20);
                        BitmapDrawable d = new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(bitmap, (int) imageWidth, (int) imageHeight, true));
                        drawable.addLevel(1, 1, d);
                        drawable.setBounds(0, 0, (int)scaledWidth, (int)(scaledWidth / (imageWidth/imageHeight)));
                    }else{
                        drawable.addLevel(1, 1, result);
                        drawable.setBounds(0, 0, containerWidth, (int)(containerWidth / (imageWidth/imageHeight)));
                    }
                    drawable.setLevel(1);
                    if (textView != null) {
                        CharSequence t = textView.getText();
                        // Setting the same text again makes the TextView lay out once more and
                        // pick up the new bounds and level.
                        textView.setText(t);
                    }
                } catch (Exception ex) {
                }
            }
        }
    }
}
