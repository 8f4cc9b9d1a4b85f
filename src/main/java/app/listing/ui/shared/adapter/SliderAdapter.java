/*
 * Supplies one slider page per url, loading each with Glide or showing a placeholder for an empty
 * url. The gallery array and the main image are held only so they can be passed to PinchZoom. The
 * page index therefore works as the zoom position only if urls follows the same order PinchZoom
 * uses.
 */
package app.listing.ui.shared.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.smarteist.autoimageslider.SliderViewAdapter;
import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.activity.PinchZoom;

import java.util.List;

import org.json.JSONArray;

/**
 * Pages of the ad's image slider: the main image first, then the gallery. A tap opens the zoom
 * screen at the same index; without a gallery (no image at all) pages are not clickable.
 */
public class SliderAdapter extends SliderViewAdapter<SliderAdapter.SliderHolder> {

    Context context;
    List<String> urls;
    JSONArray gallery;
    String image;

    public SliderAdapter(Context context, List<String> urls, JSONArray gallery, String image) {
        this.context = context;
        this.urls = urls;
        this.gallery = gallery;
        this.image = image;
    }

    @Override
    public int getCount() {
        // The page count comes from urls, not from gallery. For example, a main image plus 3
        // gallery urls gives 4 pages.
        return urls.size();
    }

    @Override
    public SliderHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_slider, parent, false);
        return new SliderHolder(view);
    }

    @Override
    public void onBindViewHolder(SliderHolder holder, final int position) {
        String url = urls.get(position);
        // An empty string shows the placeholder instead of being passed to Glide.
        if (url.length() == 0)
            holder.image.setImageResource(R.drawable.ic_empty);
        else
            Glide.with(context).load(url).into(holder.image);
        if (gallery == null)
            return;
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PinchZoom rebuilds the same list (image, then gallery urls), so pos matches.
                Intent intent = new Intent(context, PinchZoom.class);
                intent.putExtra("image", image);
                // The gallery is sent as JSON text and pos as a string, not an int, so the
                // receiver has to parse both.
                intent.putExtra("gallery", gallery.toString());
                intent.putExtra("pos", String.valueOf(position));
                context.startActivity(intent);
            }
        });
    }

    public static class SliderHolder extends SliderViewAdapter.ViewHolder {
        ImageView image;

        public SliderHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.slider_image);
        }
    }
}
