/*
 * Shows the images chosen for an ad as thumbnails and keeps three parallel lists in step: bitmaps
 * for display, encodedImages for the upload data and ids for the server id of each row. addImage
 * appends to all three and announces one insertion. A remove tap drops the same index from each,
 * and for an uploaded image also drops its id from imageIds. Every change to the rows has to go
 * through these two paths, or the indexes stop matching.
 */
package app.core.ui.ads.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.sytelor.app.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Thumbnails of the images picked for a new ad, each with a remove control. encodedImages holds the
 * Base64 JPEG of every image in order; imageIds holds the server ids of the uploaded ones (null
 * ids are not kept there). Removing a thumbnail drops its entries from every list.
 */
public class ImagesAdapter extends RecyclerView.Adapter<ImagesAdapter.ViewHolder> {

    Context context;
    ArrayList<Bitmap> bitmaps;
    public ArrayList<String> encodedImages;
    /**
     * Holds only the non-null ids in the order they were added, so it can be shorter than the
     * other lists.
     */
    public ArrayList<String> imageIds = new ArrayList<>();
    // The id of each thumbnail, or null when it was not uploaded.
    List<String> ids = new ArrayList<>();

    public ImagesAdapter(Context context, ArrayList<Bitmap> bitmaps, ArrayList<String> encodedImages) {
        this.context = context;
        this.bitmaps = bitmaps;
        this.encodedImages = encodedImages;
        // Images passed in at construction get null ids, so they never enter imageIds.
        for (int i = 0; i < bitmaps.size(); i++)
            ids.add(null);
    }

    public void addImage(Bitmap bitmap, String base64, String id) {
        bitmaps.add(bitmap);
        encodedImages.add(base64);
        ids.add(id);
        if (id != null)
            imageIds.add(id);
        // The new row is the last one, at one less than the new size.
        notifyItemInserted(bitmaps.size() - 1);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_image, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.image.setImageBitmap(bitmaps.get(position));
        holder.remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, because earlier removals shift the rows and
                // the position given to onBindViewHolder would be stale; NO_POSITION means the row
                // is already on its way out.
                int index = holder.getAdapterPosition();
                if (index == RecyclerView.NO_POSITION)
                    return;
                bitmaps.remove(index);
                encodedImages.remove(index);
                String id = ids.remove(index);
                if (id != null)
                    imageIds.remove(id);
                notifyItemRemoved(index);
            }
        });
    }

    @Override
    public int getItemCount() {
        return bitmaps.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        View remove;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image_thumb);
            remove = itemView.findViewById(R.id.image_remove);
        }
    }
}
