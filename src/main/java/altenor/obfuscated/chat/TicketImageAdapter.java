/*
 * Manages a short strip of images picked to attach to a ticket, shown in a RecyclerView. Picked
 * images are Attachment entries with ready set to false, each carrying a Uri. A single entry with
 * ready set to true acts as the trailing add-image slot, which addImage keeps only while fewer
 * than three images are held. pickImage either asks for storage read permission or launches the
 * gallery picker, and addImage and removeImage edit the list while keeping that slot rule.
 * getImageUris returns the picked Uris, and thumbnails load asynchronously and are cached on each
 * Attachment.
 */
package altenor.obfuscated.chat;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.teldevo.support.R;

import altenor.obfuscated.data.Attachment;
import altenor.obfuscated.util.BitmapLoader;

import java.util.ArrayList;
import java.util.List;

public class TicketImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Attachment> images = new ArrayList<>();
    private LayoutInflater inflater;
    private Context context;

    public TicketImageAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // Starts with only the add slot, so an empty strip still offers a way to pick.
        addPlaceholder();
    }

    /**
     * After a removal, the add slot comes back if the list emptied, or if fewer than three entries
     * remain and the last one is a picked image. Example: removing index 0 from three images
     * leaves two images and appends the slot.
     */
    private void removeImage(int pos) {
        if (images.size() > pos) {
            images.remove(pos);

            if (images.size() == 0) {
                addPlaceholder();
            } else if (images.size() < 3 && (!images.get(images.size() - 1).isReady())) {
                addPlaceholder();
            }

            notifyDataSetChanged();
        }
    }

    // Appends the trailing "add image" slot
    private void addPlaceholder() {
        Attachment attachment = new Attachment();
        // The ready flag is what tells this slot apart from picked images everywhere in the
        // adapter.
        attachment.setReady(true);
        images.add(attachment);
    }

    public void pickImage() {
        // Without read permission, it only requests the permission under request code 102 and
        // returns, so the picker is not launched on this call. With permission, the gallery picker
        // starts for a result under request code 101.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    102);
            Log.d("AddImageRecycler", "requestPermissions is PERMISSION_GRANTED");
            return;
        }

        Intent pickImageIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ((Activity) context).startActivityForResult(pickImageIntent, 101);
    }

    public void addImage(Uri uri) {
        // Prevent adding same image
        for (Attachment attachment : images){
            // Duplicates are judged by Uri string among picked entries only. Checking isReady
            // first keeps the add slot, whose Uri is never set, out of the comparison.
            if (!attachment.isReady() && attachment.getUri().toString().equals(uri.toString()))
                return;
        }

        // Drops the trailing entry, which is the add slot when picking started from it. The new
        // image then takes its place, and the slot is re-added only below three images.
        images.remove(images.size() - 1);

        Attachment attachment = new Attachment();
        attachment.setReady(false);
        attachment.setUri(uri);
        images.add(attachment);

        if (images.size() < 3)
            addPlaceholder();

        notifyDataSetChanged();
    }

    /**
     * Collects the Uris of picked entries in display order, leaving out the add slot.
     */
    public List<Uri> getImageUris(){
        List<Uri> uris = new ArrayList<>();
        for (Attachment attachment : images)
        {
            if (!attachment.isReady()) uris.add(attachment.getUri());
        }

        return uris;
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.dk__ticket_add_image, parent, false);
        return new ImageViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // A ready last entry is the add slot. It hides the delete button and opens the picker on
        // tap.
        if (position == images.size() - 1 && images.get(position).isReady()) {
            ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
            imageViewHolder.deleteView.setVisibility(View.GONE);
            imageViewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pickImage();
                }
            });
            imageViewHolder.imageView.setImageResource(R.drawable.dk__ticket_image_add);
        } else {
            ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
            // Picked images are not clickable, and their delete button removes the entry at the
            // position captured at bind time.
            imageViewHolder.imageView.setClickable(false);
            imageViewHolder.deleteView.setVisibility(View.VISIBLE);
            imageViewHolder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeImage(position);
                }
            });

            // Shows a default image first, then the cached bitmap if there is one, and otherwise a
            // thumbnail loaded from the Uri.
            imageViewHolder.imageView.setImageResource(R.drawable.dk__chat_default_image);
            if (images.get(position).getBitmap() != null) {
                imageViewHolder.imageView.setImageBitmap(images.get(position).getBitmap());
            } else if (images.get(position).getUri() != null){
                BitmapLoader.loadThumbnail(context, images.get(position).getUri(), new BitmapLoader.BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(final Bitmap bitmap) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (bitmap != null) {
                                    ((ImageViewHolder) holder).imageView
                                            .setImageBitmap(bitmap);
                                    images.get(position).setBitmap(bitmap);
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Holds the image and its delete overlay from the add-image row layout.
     */
    private class ImageViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;
        private ImageView deleteView;

        public ImageViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.dk__ticket_image_added);
            deleteView = (ImageView) itemView.findViewById(R.id.dk__ticket_image_delete);
        }
    }
}
