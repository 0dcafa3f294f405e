/*
 * Deletes the viewer's selected photos on a background thread. Each selected index is looked up in
 * displayedPhotos, its media store row is removed by id, and then its file is removed from disk.
 * When the pass ends, the optional listener runs on the UI thread, so the caller can refresh its
 * lists there.
 */
package com.calletor.camera.jkpmirrorcamera.activity;

import android.os.AsyncTask;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;

import java.io.File;
import java.util.ArrayList;

/**
 * Deletes the viewer's selected photos off the UI thread: for each selected index of
 * displayedPhotos its media row, then its file. The listener runs on the UI thread.
 */
public class FolderScanTask extends AsyncTask<Void, Void, Void>
{
	public interface OnScanFinishedListener
	{
		void onScanFinished();
	}

	PhotoViewerActivity activity;
	/**
	 * false: only the selected photos are visited; the rest of the folder is not rescanned.
	 */
	boolean rescanFolder;
	OnScanFinishedListener listener;

	public FolderScanTask(PhotoViewerActivity activity, boolean rescanFolder)
	{
		this.activity = activity;
		this.rescanFolder = rescanFolder;
	}

	public void setOnScanFinishedListener(OnScanFinishedListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		// Loops over a copy of the selected indexes taken at the start, not over the live key set
		// of selectedItems.
		for (Integer index : new ArrayList<Integer>(activity.selectedItems.keySet()))
		{
			String id = String.valueOf(activity.displayedPhotos.get(index).getId());
			File file = new File(activity.displayedPhotos.get(index).getPath());

			// The row is matched by its _ID, passed as a selection argument; a delete that matches
			// no row is not treated as an error.
			activity.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaColumns._ID + "=?", new String[]{ id });

			// A file that is already gone is skipped, and the row removal above happens either
			// way.
			if (file.exists())
				file.delete();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		if (listener != null)
			listener.onScanFinished();
	}
}
