/*
 * Lets a caller run its own work on an AsyncTask worker thread through the start listener and then
 * be told on the UI thread through the complete listener. Both listeners are optional; the task
 * itself does no work of its own.
 */
package com.calletor.camera.jkpmirrorcamera.task;

import android.app.Activity;
import android.os.AsyncTask;

/**
 * Runs the start listener off the UI thread and the complete listener on it.
 */
public class MediaSyncTask extends AsyncTask<Void, Void, Void> {
    public interface OnSyncStartListener {
        void onSyncStart();
    }

    public interface OnSyncCompleteListener {
        void onSyncComplete();
    }

    /**
     * Held only so onPostExecute can check isFinishing before calling the complete listener.
     */
    private final Activity activity;
    private OnSyncStartListener startListener;
    private OnSyncCompleteListener completeListener;

    public MediaSyncTask(Activity activity) {
        this.activity = activity;
    }

    public void setOnSyncStartListener(OnSyncStartListener listener) {
        startListener = listener;
    }

    public void setOnSyncCompleteListener(OnSyncCompleteListener listener) {
        completeListener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The start listener is the only thing this task runs off the UI thread, so any slow work
        // belongs in it.
        if (startListener != null)
            startListener.onSyncStart();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // A viewer closed while the task ran has no views left to update.
        if (completeListener != null && !activity.isFinishing())
            completeListener.onSyncComplete();
    }
}
