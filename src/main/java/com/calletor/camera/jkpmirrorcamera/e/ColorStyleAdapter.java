/*
 * Adapter for the 16 colour-style swatches. Every item uses the same base colour and differs only
 * in the hue rotation of its colour filter. The current style is read from
 * activity.appSettings.colorStyle on each bind, so the list must be redrawn after that field
 * changes for the frame to move.
 */
package com.calletor.camera.jkpmirrorcamera.e;

import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.calletor.camera.jkpmirrorcamera.R;
import com.calletor.camera.jkpmirrorcamera.activity.MainActivity;
import com.calletor.camera.jkpmirrorcamera.util.HueMatrix;

/**
 * The 16 color styles. Item n is a swatch turned by n * 22.5° of hue, as the controls are for
 * that style; the current style is framed.
 */
public class ColorStyleAdapter extends BaseAdapter {
    private static final int STYLE_COUNT = 16;
    private static final int SWATCH_COLOR = 0xFFE04040;
    private final MainActivity activity;

    public ColorStyleAdapter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return STYLE_COUNT;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled view when the list gives one; otherwise inflates a new swatch.
        ImageView swatch = (ImageView) convertView;
        if (swatch == null)
            swatch = (ImageView) activity.getLayoutInflater().inflate(R.layout.item_color_style, parent, false);

        ColorMatrix matrix = new ColorMatrix();
        // Position 4 is turned 90°, and position 15 is turned 337.5°.
        HueMatrix.rotateHue(matrix, position * 22.5F);
        swatch.setImageDrawable(new ColorDrawable(SWATCH_COLOR));
        swatch.setColorFilter(new ColorMatrixColorFilter(matrix));

        // 6 px of padding exposes the black background around the swatch as a frame; other items
        // have no padding and a transparent background.
        int padding = position == activity.appSettings.colorStyle ? 6 : 0;
        swatch.setPadding(padding, padding, padding, padding);
        swatch.setBackgroundColor(position == activity.appSettings.colorStyle ? Color.BLACK : Color.TRANSPARENT);
        return swatch;
    }
}
