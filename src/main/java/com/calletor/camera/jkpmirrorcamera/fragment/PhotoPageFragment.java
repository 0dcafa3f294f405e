/*
 * Shows one photo in the viewer's pager and toggles the viewer's bars when the photo is tapped.
 * Each page keeps its position, file uri and orientation in its arguments bundle. onCreateView
 * decodes at once only when the page's position equals the activity's current index. Other pages
 * are filled by a later loadImage call and emptied by showLoading. loadImage needs the uri set
 * first, samples the file down to about the screen size, and then turns it.
 */
package com.calletor.camera.jkpmirrorcamera.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calletor.camera.jkpmirrorcamera.R;
import com.calletor.camera.jkpmirrorcamera.activity.PhotoViewerActivity;

/**
 * One pager page. The current page loads its photo when its view is made; the others load when
 * they are selected. A tap hides or shows the viewer's bars.
 */
public class PhotoPageFragment extends Fragment {
    /**
     * Set in onCreateView; loadImage and showLoading dereference it, so neither may run before the
     * view exists.
     */
    public ImageView imageView;
    /**
     * True once loadImage has started and until showLoading resets it, so it tells whether this
     * page already holds its photo.
     */
    public boolean imageLoadStarted = false;
    View loadingView;

    /** Android rebuilds a page by this constructor; what it shows stays in its arguments. */
    public PhotoPageFragment() {
    }

    /**
     * Creates the arguments bundle that setUri and setOrientation write into; those setters need
     * it, so pages are built with this constructor.
     */
    public PhotoPageFragment(int position) {
        Bundle args = new Bundle();
        args.putInt("position", position);
        setArguments(args);
    }

    public void setUri(String uri) {
        getArguments().putString("uri", uri);
    }

    public void setOrientation(int degrees) {
        getArguments().putInt("orientation", degrees);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final PhotoViewerActivity activity = (PhotoViewerActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_photo_page, container, false);
        imageView = (ImageView) view.findViewById(R.id.iv_photo);
        loadingView = view.findViewById(R.id.pb_photo_loading);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the activity's flag on each tap, so a tap always switches the bars to the
                // opposite of their current state.
                if (activity.topBarVisible)
                    activity.hideBars();
                else
                    activity.showBars();
            }
        });
        // Neighbouring pages created ahead of time keep showing their loading view until loadImage
        // is called for them.
        if (getArguments().getInt("position") == activity.getCurrentIndex())
            loadImage();
        return view;
    }

    /**
     * Decodes the photo at the screen's resolution and turns it by its orientation.
     */
    public void loadImage() {
        imageLoadStarted = true;
        String path = Uri.parse(getArguments().getString("uri")).getPath();
        int degrees = getArguments().getInt("orientation");
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the file's width and height into options, without allocating
        // any pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // The largest power of two that keeps each side of the photo at least the screen's.
        int longSide = Math.max(options.outWidth, options.outHeight);
        int shortSide = Math.min(options.outWidth, options.outHeight);
        int screenLong = Math.max(metrics.widthPixels, metrics.heightPixels);
        int screenShort = Math.min(metrics.widthPixels, metrics.heightPixels);
        options.inSampleSize = 1;
        // Example: a 4000x3000 photo on a 1080x1920 screen compares 2000 with 1920 and 1500 with
        // 1080, so it reaches 2. At 4, 1000 < 1920 stops the loop, and the photo decodes at
        // 2000x1500. A photo smaller than the screen keeps 1.
        while (longSide / (options.inSampleSize * 2) >= screenLong && shortSide / (options.inSampleSize * 2) >= screenShort)
            options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        // The second pass decodes the pixels at the chosen sample size. A null result skips the
        // rotation and leaves the image view empty with the loading view hidden.
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // Orientation 0, which is also what getInt returns when none was set, skips the extra
        // copy. A turn of 90 or 270 swaps the bitmap's width and height.
        if (bitmap != null && degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            // Passing true filters the pixels while they are turned, so the rotated image is
            // smoothed rather than blocky.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        imageView.setImageBitmap(bitmap);
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Drops the bitmap; the page loads again when it is selected.
     */
    public void showLoading() {
        imageView.setImageBitmap(null);
        loadingView.setVisibility(View.VISIBLE);
        // Cleared so that the next selection of this page decodes the photo again.
        imageLoadStarted = false;
    }
}
