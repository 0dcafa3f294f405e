/*
 * Runs the media scanner over the given file paths on an AsyncTask worker thread and blocks that
 * thread until every scan reports completion or ten seconds pass. The prepare listener runs first,
 * on the worker thread. The finished listener runs afterwards on the UI thread through
 * onPostExecute, whether or not every scan completed.
 */
package com.calletor.camera.jkpmirrorcamera.task;

import android.app.Activity;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Has the media database index saved files off the UI thread, then reports on it.
 */
public class ImageSaveTask extends AsyncTask<Void, Void, Void> {
    public interface OnSavePrepareListener {
        void onPrepare();
    }

    public interface OnSaveFinishedListener {
        void onFinished();
    }

    private final Activity activity;
    private final String[] paths;
    private OnSavePrepareListener prepareListener;
    private OnSaveFinishedListener finishedListener;

    public ImageSaveTask(Activity activity, String[] paths) {
        this.activity = activity;
        this.paths = paths;
    }

    public void setOnSavePrepareListener(OnSavePrepareListener listener) {
        prepareListener = listener;
    }

    public void setOnSaveFinishedListener(OnSaveFinishedListener listener) {
        finishedListener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Runs on the worker thread, so this listener must not touch views.
        if (prepareListener != null)
            prepareListener.onPrepare();

        // Waits for every file's scan to complete, at most 10 s, so the reload sees the new rows.
        final CountDownLatch scanned = new CountDownLatch(paths.length);
        // The latch holds one count per path, and each completion callback removes one. An empty
        // array gives a latch of zero, so the await below returns at once.
        MediaScannerConnection.scanFile(activity, paths, null, new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
                scanned.countDown();
            }
        });
        try {
            // The result of await is ignored, so after a timeout the task finishes just as if
            // every scan had completed.
            scanned.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the UI thread once doInBackground has returned, so this listener may update
        // views.
        if (finishedListener != null)
            finishedListener.onFinished();
    }
}
