/*
 * Shows the viewer's photos as thumbnails in a horizontal grid. It reads the list, the current
 * index, the selection map and the mode from PhotoViewerActivity, and writes back into them on
 * taps. Each bind decodes a downsampled bitmap, rotates it by its EXIF orientation, then draws the
 * current-photo frame and the selection mark. A tap either toggles the selection or moves the
 * pager. A long press enters selection mode and selects the pressed photo. After any change, the
 * whole list is rebound and updateSelectionUi() runs.
 */
package com.calletor.camera.jkpmirrorcamera.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calletor.camera.jkpmirrorcamera.R;
import com.calletor.camera.jkpmirrorcamera.activity.PhotoViewerActivity;
import com.calletor.camera.jkpmirrorcamera.activity.model.PhotoItem;
import com.calletor.camera.jkpmirrorcamera.activity.model.SelectionItem;
import com.calletor.camera.jkpmirrorcamera.exif.ExifReader;
import com.calletor.camera.jkpmirrorcamera.util.BitmapSampler;

import java.util.ArrayList;

/**
 * The viewer's thumbnail strip: rowMode rows scrolling sideways. A tap shows the photo in the
 * pager, or in selection mode selects or unselects it; a long press starts selection mode.
 */
public class PhotoGridFragment extends Fragment {
    public RecyclerView recyclerView;
    /**
     * Created with the fragment, so setPhotos() can be called before onCreateView.
     */
    public final ThumbnailAdapter adapter = new ThumbnailAdapter();
    PhotoViewerActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (PhotoViewerActivity) getActivity();
        recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_photo_grid, container, false);
        // The initial number of rows comes from the activity's rowMode.
        recyclerView.setLayoutManager(new GridLayoutManager(activity, activity.rowMode, GridLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    /**
     * Only valid after onCreateView, because recyclerView is null until then.
     */
    public void setRows(int rows) {
        ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(rows);
    }

    static class ThumbnailHolder extends RecyclerView.ViewHolder {
        ImageView thumbView;
        View markView;

        ThumbnailHolder(View itemView) {
            super(itemView);
            thumbView = (ImageView) itemView.findViewById(R.id.iv_thumb);
            markView = itemView.findViewById(R.id.v_thumb_mark);
        }
    }

    public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailHolder> {
        ArrayList<PhotoItem> photos = new ArrayList<PhotoItem>();

        public void setPhotos(ArrayList<PhotoItem> photos) {
            // Keeps the caller's list object, not a copy, so later changes to it show after a
            // notify.
            this.photos = photos;
        }

        @Override
        public int getItemCount() {
            return photos.size();
        }

        @Override
        public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ThumbnailHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo_thumb, parent, false));
        }

        @Override
        public void onBindViewHolder(final ThumbnailHolder holder, int position) {
            String path = photos.get(position).getPath();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode reads only the image size, which is needed to choose the sample
            // size.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int size = holder.itemView.getLayoutParams().width;
            options.inSampleSize = BitmapSampler.calculateSampleSize(options, size, size);
            options.inJustDecodeBounds = false;
            // This can be null if the file cannot be decoded; the view then shows no image.
            Bitmap thumb = BitmapFactory.decodeFile(path, options);
            // Turned by the EXIF orientation, as the pages are.
            ExifReader exifReader = new ExifReader(path);
            String orientation = exifReader.getOrientationTag().getValue();
            exifReader.release();
            // "6" maps to 90°, "3" to 180° and "8" to 270°. A null value and every other value are
            // not rotated.
            int degrees = "6".equals(orientation) ? 90 : "3".equals(orientation) ? 180 : "8".equals(orientation) ? 270 : 0;
            if (thumb != null && degrees != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                // Filtering is on so the rotated thumbnail is smoothed.
                thumb = Bitmap.createBitmap(thumb, 0, 0, thumb.getWidth(), thumb.getHeight(), matrix, true);
            }
            holder.thumbView.setImageBitmap(thumb);

            // The shown photo gets a light frame, selected photos the mark.
            holder.itemView.setBackgroundColor(position == activity.getCurrentIndex() ? Color.WHITE : Color.TRANSPARENT);
            holder.markView.setVisibility(activity.selectedItems.containsKey(position) ? View.VISIBLE : View.GONE);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time rather than at bind time, so it stays
                    // right after the list changes.
                    int index = holder.getAdapterPosition();
                    if (activity.isSelectionMode()) {
                        // Toggles membership: an already selected index is removed, any other
                        // index is added.
                        if (activity.selectedItems.containsKey(index))
                            activity.selectedItems.remove(index);
                        else
                            activity.selectedItems.put(index, new SelectionItem());
                    } else {
                        activity.pager.setCurrentItem(index);
                    }
                    activity.updateSelectionUi();
                    // Rebinds every item so the frame and the marks redraw.
                    notifyDataSetChanged();
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning false leaves the press unconsumed, so on release it acts as a tap
                    // and toggles the photo.
                    if (activity.isSelectionMode())
                        return false;
                    // Enters selection mode directly and selects the pressed photo in one step.
                    activity.viewState.selectionMode = true;
                    activity.selectedItems.put(holder.getAdapterPosition(), new SelectionItem());
                    activity.updateSelectionUi();
                    notifyDataSetChanged();
                    return true;
                }
            });
        }
    }
}
