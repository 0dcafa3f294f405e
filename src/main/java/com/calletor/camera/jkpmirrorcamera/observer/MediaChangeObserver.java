/*
 * Passes content change notifications on to a single listener, on the thread of the Handler given
 * at construction.
 */
package com.calletor.camera.jkpmirrorcamera.observer;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

public class MediaChangeObserver extends ContentObserver {
    public interface OnMediaChangeListener {
        void onMediaChanged(boolean selfChange, Uri uri);
    }

    private OnMediaChangeListener listener;

    public MediaChangeObserver(Handler handler) {
        super(handler);
    }

    public void setListener(OnMediaChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // With no listener set, changes are dropped; setting a listener replaces the previous one.
        if (listener != null)
            listener.onMediaChanged(selfChange, uri);
    }
}
