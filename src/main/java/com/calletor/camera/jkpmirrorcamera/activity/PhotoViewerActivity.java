/*
 * Shows the images of one folder, named by the intent extra folder_path, in a full-screen pager
 * with a thumbnail grid fragment, and lets the user select, share, delete, or send the current
 * photo to an external editor and bring the result back. The media store is read through a cursor
 * loader. A MediaSyncTask fills photos from that cursor, moves the current index, and only on
 * completion publishes the list as displayedPhotos to both adapters. viewState.index and
 * currentPhotoPath are kept in step so that a reload can find the same photo again. An edit runs
 * across calls: openInEditor persists the launch time, onActivityResult marks the return, the next
 * onResume calls checkEditorReturn, and handleEditResult saves the file and then triggers a
 * reload.
 */
package com.calletor.camera.jkpmirrorcamera.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calletor.camera.jkpmirrorcamera.Config;
import com.calletor.camera.jkpmirrorcamera.R;
import com.calletor.camera.jkpmirrorcamera.activity.model.PhotoItem;
import com.calletor.camera.jkpmirrorcamera.activity.model.PhotoViewState;
import com.calletor.camera.jkpmirrorcamera.activity.model.SelectionItem;
import com.calletor.camera.jkpmirrorcamera.exif.EditedImageTracker;
import com.calletor.camera.jkpmirrorcamera.exif.ExifOrientationTag;
import com.calletor.camera.jkpmirrorcamera.exif.ExifReader;
import com.calletor.camera.jkpmirrorcamera.fragment.PhotoGridFragment;
import com.calletor.camera.jkpmirrorcamera.fragment.PhotoPageFragment;
import com.calletor.camera.jkpmirrorcamera.observer.MediaChangeObserver;
import com.calletor.camera.jkpmirrorcamera.helper.FileUriProvider;
import com.calletor.camera.jkpmirrorcamera.helper.SharedFileManager;
import com.calletor.camera.jkpmirrorcamera.task.ImageSaveTask;
import com.calletor.camera.jkpmirrorcamera.task.MediaSyncTask;
import com.calletor.camera.jkpmirrorcamera.util.ButtonUtils;
import com.calletor.camera.jkpmirrorcamera.util.FileUtil;
import com.calletor.camera.jkpmirrorcamera.util.LatestImage;
import com.calletor.camera.jkpmirrorcamera.util.MediaQuery;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PhotoViewerActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>{
	
	/*Variables*/
	public int rowMode;
	/**
	 * Editor launch time in whole seconds. It is persisted so that checkEditorReturn can still
	 * compare it with file times after the activity has been recreated.
	 */
	long launchTime;
	/**
	 * Built afresh in openInEditor with the original photo's path; handleEditResult asks it to
	 * track the saved JPEG.
	 */
	EditedImageTracker editedTracker;
	/**
	 * Path of the photo last sent to the external editor.
	 */
	String currentPath;
	
	/**
	 * Set for every REQUEST_EDIT result and consumed once by the next onResume.
	 */
	Boolean returnedFromEditor = false;
	/**
	 * Folder being viewed. It is used to look up the media bucket and as the destination for
	 * edited files.
	 */
	String folderPath="";
	
	/**
	 * True while FolderScanTask runs; onResume skips reloading until scanListener clears it.
	 */
	Boolean taskRunning = false;
	
	/**
	 * Rebuilt as a new list by each cursor load. displayedPhotos is then pointed at this same list
	 * object when the sync completes.
	 */
	public ArrayList<PhotoItem> photos = new ArrayList<PhotoItem>();
	/**
	 * List the pager and thumbnail adapter read. Positions, viewState.index and the selectedItems
	 * keys all index into it.
	 */
	public ArrayList<PhotoItem> displayedPhotos = new ArrayList<PhotoItem>();
	
	// hashmap is used for photos selection
	public final HashMap<Integer, SelectionItem>  selectedItems = new HashMap<Integer, SelectionItem>();
	/**
	 * Holds the current index (-1 when the list is empty) and the selection-mode flag.
	 */
	public PhotoViewState viewState = new PhotoViewState();
	/**
	 * Path of the photo on screen; the empty string means no photo is recorded.
	 * syncCurrentPosition uses it to find the same photo after a reload.
	 */
	public String currentPhotoPath = "";

	// Used for write shared preference;
	SharedPreferences prefs ;
	/**
	 * Holds the file copies handed to the external editor, and reports their last path and
	 * modification time.
	 */
	SharedFileManager externalEditor = new SharedFileManager();
	/**
	 * Produces the share URIs for shareImages.
	 */
	FileUriProvider shareHelper = new FileUriProvider();
	public boolean topBarVisible = true;
	
	public PagerAdapter pagerAdapter;
	public ViewPager pager;	
	PhotoGridFragment thumbnailFragment;
	
	// Used to post runnables to the UI thread
	Handler handler =new Handler();			
	
	Button editButton;
	Button deleteButton;
	Button shareButton;
	Button numberRowButton;
	CheckBox selectAllBox;
	
	/**
	 * Top bar and thumbnail strip that hideBars and showBars slide out and in; progressBar covers
	 * loading and saving.
	 */
	RelativeLayout topBar;	
	RelativeLayout progressBar;
	LinearLayout recyclerContainer;
	
	{
		// handler bound to this activity through a weak reference
		new ActivityHandler(this);
	}

    /**
     * Live pages by pager position. Entries are added in getItem and removed in destroyItem, so it
     * follows the pages the pager currently holds.
     */
    private Map<Integer, PhotoPageFragment> fragmentCache = new HashMap<Integer, PhotoPageFragment>();
      
    // load photo from media database
  	boolean loaderStarted = false;
  	/**
  	 * Stops onLoadFinished from processing a second cursor for the same load. onCreateLoader
  	 * clears it, and the sync-complete listener sets it.
  	 */
  	boolean loadDone = false;
  	
  	/**
  	 * Any one of these three flags makes reloadPhotos run a query; each is cleared there before
  	 * the load starts.
  	 */
  	boolean folderChanged = false;
  
  	boolean settingsChanged = false;

  	// set by MediaChangeObserver
  	boolean mediaChanged = true;
  					
	
	@Override
	protected void onStart()
	{
	    super.onStart();
	}
	
	/**
	 * Runs on each return to the screen. It handles the permission check, then either the editor
	 * return or a conditional reload.
	 */
	@Override
	protected void onResume()
	{
	    super.onResume();
	    
	    // check the write storage permission for Android 6.0 or above.	
	    if ((ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) 
	    {
	    	// Without write permission the screen ends at once, and the caller gets
	    	// RESULT_CANCELED with WriteStoragePermissionDeny set to true.
	    	Intent intent = new Intent();
	    	Bundle bundle = new Bundle();
	    	bundle.putBoolean("WriteStoragePermissionDeny", true);
	    	intent.putExtras(bundle);
	    	setResult(Activity.RESULT_CANCELED, intent);
	    	finish();
	    	return;
	    }
	    
    	if (returnedFromEditor)
    	{	
    		returnedFromEditor = false;
    		
    		// launchTime is read back from prefs because the in-memory value may be gone if the
    		// activity was recreated while the editor ran.
    		loadEditorPrefs();
    		
    		checkEditorReturn();
		
    		// Clean shared files
    		externalEditor.deleteSharedFiles();
    		// Clear shared files list
    		externalEditor.clear();
    	}
    	else
    	{
    		// While a scan runs, the reload is left to scanListener so that two loads don't
    		// overlap.
    		if (!taskRunning)
    		{
    			reloadPhotos();	
    		}
    	}
	}
	
	@Override
	protected void onPause()
	{
	    if (taskRunning)
	    {	
	    }
	    super.onPause();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onRestart()
	{
	    super.onRestart();
	}
	
	@Override
	protected void onStop()
	{
	    super.onStop();
	}

	@Override
	protected void onDestroy()
	{
	    // Unregisters the media observer and persists the grid row mode.
	    super.onDestroy();
	    
	    // The one-shot observer may still be waiting for a change; it would keep this screen.
	    unregisterMediaObserver();
	    
	    // Save the mode of grid
	    saveRowPreference();  
	}

	@Override
	public void onBackPressed()
	{
		// Back first leaves selection mode and redraws the grid; only a back press outside
		// selection mode closes the screen.
		if (!isSelectionMode())
		{
			super.onBackPressed();
		}
		else
		{
			// leave selection mode
			viewState.selectionMode = false;
			updateSelectionUi();
			thumbnailFragment.adapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return true;
	}

	/**
	 * The extras must carry folder_path, because getExtras() is dereferenced directly. The
	 * fullscreen, no-title window is requested before setContentView, which that feature requires.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		externalEditor.setActivity(this);
		shareHelper.setActivity(this);
		
		this.requestWindowFeature( Window.FEATURE_NO_TITLE );
        this.getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN  );
        
		Bundle info = this.getIntent().getExtras();

		folderPath  = info.getString("folder_path");
			
		this.setContentView( R.layout.activity_photo_viewer );
		
		// Prefs are loaded before initViews because the row button's icon depends on rowMode.
		loadViewerPrefs();
		loadEditorPrefs();
		
		initViews();
		setupPager();
		// The grid fragment is attached last. The button listeners and loader callbacks reach
		// thumbnailFragment only later, when they fire.
		setupFragment();
		
	}
	
	/*
	 * initialize views.
	 */	
	private void initViews()
	{	
		// Finds the bars and buttons and wires the row, select-all, edit, share and delete
		// actions.
		topBar = (RelativeLayout) findViewById(R.id.layout_top_bar);
		recyclerContainer = (LinearLayout) findViewById(R.id.recycleview_container);
				
		numberRowButton = (Button) findViewById(R.id.btn_number_row);		
		selectAllBox = (CheckBox) findViewById(R.id.cb_toggle_select_all);
		
		// left padding 10dp for selectAllBox
		float scale = getResources().getDisplayMetrics().density;
		// Converts 10 dp to pixels with rounding; at density 3.0 this is (int)(30 + 0.5) = 30 px.
		int dpAsPixelsLeft = (int) (10*scale + 0.5f);
		selectAllBox.setPadding(selectAllBox.getPaddingLeft() + dpAsPixelsLeft, selectAllBox.getPaddingTop(), selectAllBox.getPaddingRight(), selectAllBox.getPaddingBottom());
		
		editButton = (Button)findViewById(R.id.btn_edit);		
		shareButton =(Button)findViewById(R.id.btn_share);
		deleteButton =(Button)findViewById(R.id.btn_delete);
		
		progressBar = (RelativeLayout)findViewById(R.id.progressBar);
	
		
		// The icon shows the layout the next tap switches to: mode 3 shows the one-row icon
		// because 3 goes to 1, mode 2 shows three rows, and mode 1 shows two.
		if (rowMode == 3)
		{	
			ButtonUtils.setDrawable(numberRowButton,getResources().getDrawable(R.drawable.selector_btn_photoview_1row));
		}
		else if (rowMode == 2)
		{
			ButtonUtils.setDrawable(numberRowButton,getResources().getDrawable(R.drawable.selector_btn_photoview_3row));
		}
		else // rowMode == 1 ;
		{
			ButtonUtils.setDrawable(numberRowButton,getResources().getDrawable(R.drawable.selector_btn_photoview_2row));
		}
		
		numberRowButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Taps are ignored while the grid is still scrolling, so the row change and the
				// scroll-back work from a stable position.
				if (thumbnailFragment.recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE)
					return;
				
				int mode = rowMode;
				
				// Cycles 1 to 2, 2 to 3 and 3 to 1; 0 or any other value goes to 2.
				if (mode == 3)
				{
					mode = 1;
				}
				else if (mode == 2)
				{
					mode = 3;
				}
				else
				{
					mode = 2; // mode == 1 || mode == 0;
				}
				
				rowMode = mode;
				thumbnailFragment.setRows(rowMode);
				
				// Posted so the scroll runs after this click handler returns, following the row
				// change.
				handler.post(new Runnable() 
				{
					@Override
					public void run() 
					{
						// keep the thumbnail list at the current position
						thumbnailFragment.recyclerView.scrollToPosition(getCurrentIndex());
					}
				});	
				
				if (rowMode == 3)
				{
					ButtonUtils.setDrawable(numberRowButton, getResources().getDrawable(R.drawable.selector_btn_photoview_1row));
				}
				else if (rowMode == 2)
				{
					ButtonUtils.setDrawable(numberRowButton, getResources().getDrawable(R.drawable.selector_btn_photoview_3row));
				}
				else //rowMode == 1 // mode == 0
				{	
					ButtonUtils.setDrawable(numberRowButton, getResources().getDrawable(R.drawable.selector_btn_photoview_2row));
				}			
			}
		});
				
		selectAllBox.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if (selectAllBox.isChecked())
				{
					// Checking the box selects every index of displayedPhotos with an empty
					// SelectionItem; unchecking it drops every selection. The label and buttons
					// are recomputed afterwards.
					for (int index = 0; index < displayedPhotos.size(); index++)
					{
						SelectionItem item = new SelectionItem();
						selectedItems.put(index, item);
					}		
				}
				else
				{
					selectedItems.clear();		
				}	
				
				updateSelectionUi();
				thumbnailFragment.adapter.notifyDataSetChanged();			
			}
		});
		
		editButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				openInEditor();
			}
		});
		
		shareButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				shareImages();
			}
		});
		
		deleteButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				confirmDelete();
			}
		});	
	}
	

	/**
	 * Load photos' data from cursor
	 * @param cursor
	 */
	private void loadPhotosFromCursor(Cursor cursor)
    {               
        // A fresh list is assigned, so displayedPhotos keeps showing the old list until the
        // sync-complete listener swaps it in.
        photos = new ArrayList<PhotoItem>();

        // With an empty cursor, photos stays empty; the sync then ends the screen with a toast.
        if ((cursor.getCount() > 0) && cursor.moveToFirst()) 
        {
            // Column indexes are looked up once, outside the row loop. They match the projection
            // built in onCreateLoader.
            int idIndex = cursor.getColumnIndex(MediaColumns._ID);
            int dataIndex = cursor.getColumnIndex(MediaColumns.DATA);
            int nameIndex = cursor.getColumnIndex(MediaColumns.DISPLAY_NAME);
            int dateIndex = cursor.getColumnIndex(MediaColumns.DATE_MODIFIED);
            
            do
            {
                long photoId = cursor.getLong(idIndex);
                String photoPath = cursor.getString(dataIndex);
                String photoName = cursor.getString(nameIndex);
                
                // use "date modified" for displaying
                String photoDate = cursor.getString(dateIndex);                                
                
                PhotoItem photoItem = new PhotoItem();              
                
                photoItem.setId(photoId);
                photoItem.setPath(photoPath);
                photoItem.setName(photoName);
                photoItem.setDateModified(photoDate);

                photos.add(photoItem);
            } 
            while (cursor.moveToNext()); 
        }    
    }
	
	
	MediaChangeObserver mediaObserver = null;
	
	/*
	 * Initialize MediaChangeObserver.
	 */
	void registerMediaObserver()
	{	
		// Only one observer at a time. It watches the external images URI, including descendant
		// URIs, until the first change arrives.
		if (mediaObserver == null)
		{
			mediaObserver = new MediaChangeObserver(new Handler());
			mediaObserver.setListener(
			new MediaChangeObserver.OnMediaChangeListener()
			{
				@Override
				public void onMediaChanged(boolean selfChange, Uri uri)
				{
					// The first media change only raises the flag, and the next reloadPhotos acts
					// on it. The observer is removed after this callback, and the next reload
					// registers a new one.
					mediaChanged = true;
					
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							unregisterMediaObserver();
						}
					});
				}
			});
			getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);	
		}
	}
	
	void unregisterMediaObserver()
	{
		if (mediaObserver != null)
		{
			getContentResolver().unregisterContentObserver(mediaObserver);
			mediaObserver = null;
		}
	}
	
	/*
	 * reload photos
	 */
	void reloadPhotos()
	{
		// Does nothing unless one of the three change flags is set. Calling it after every resume
		// or save is cheap when nothing changed.
		boolean shouldReload = folderChanged || settingsChanged || mediaChanged;
		
		if (shouldReload)
		{
			// These flags must be reset, otherwise causing reload photos() again.
            folderChanged = false;
            settingsChanged = false;
            mediaChanged = false;         
            
            // The observer is registered before querying, so changes made during or after this
            // load mark the next reload as needed.
            registerMediaObserver();
            
            // Selection mode is always left here, so the check below always clears the selection;
            // its indexes would not match the reloaded list.
            viewState.selectionMode = false;

            if (!isSelectionMode())
            	selectedItems.clear();	
            
                  
            // Resets the position. syncCurrentPosition then finds no match for the empty path and
            // picks index 0, the newest photo, since the query sorts by DATE_MODIFIED descending.
            viewState.index = 0;
            currentPhotoPath = "";
            
            initOrRestartLoader();	
		}
	}
	
    /*
     * Update UI of selection mode.
     */	
	public void updateSelectionUi()
	{ 
		if (isSelectionMode())
		{	
			// In selection mode the box shows selected/total, for example 3/12, and is checked
			// only when every photo is selected.
			int selectedCount = selectedItems.size();
			
			selectAllBox.setVisibility(View.VISIBLE);
			
			String text = String.valueOf(selectedCount) + "/" + String.valueOf(displayedPhotos.size());
			selectAllBox.setText(text);	
			
			if (selectedCount == displayedPhotos.size())
				selectAllBox.setChecked(true);
			else
				selectAllBox.setChecked(false);
				
			// Edit works on a single photo, so it is hidden in selection mode.
			editButton.setVisibility(View.GONE);
			
			// Share is offered only for 1 to 20 selected photos, the same limit shareImages
			// enforces; above 20 only delete stays.
			if (selectedCount == 0)
			{
				shareButton.setVisibility(View.GONE);
				deleteButton.setVisibility(View.GONE);
			}
			else if (selectedCount > 0 && selectedCount <= 20)
			{
				shareButton.setVisibility(View.VISIBLE);
				deleteButton.setVisibility(View.VISIBLE);
			}
			else
			{
				shareButton.setVisibility(View.GONE);
				deleteButton.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			// Outside selection mode all three actions apply to the current photo.
			selectAllBox.setVisibility(View.GONE);
			
			editButton.setVisibility(View.VISIBLE);
			shareButton.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.VISIBLE);
		}		
	}
	
	/**
	 * This function converts an image to JPEG, and writes the result to a new name. 
	 * An example is to convert PNG to JPEG.
	 * 
	 * Return null if failed.
	 * Return path for new JPEG file if succeeded.
	 * @return 
	 */
	String convertToJpeg(String sourcePath)
	{
		// The path is expected to have an extension. Everything before the last dot is kept, so
		// "/a/b/img.png" becomes a candidate "/a/b/img.jpg", which is then passed through
		// uniqueFileName.
		boolean succeed = false;
		if (sourcePath == null)
			return null;
		
		int splitPosition = sourcePath.lastIndexOf(".");
		String filenameWithoutExtension = sourcePath.substring(0, splitPosition);
				
		String newPath = filenameWithoutExtension + ".jpg";
		
		newPath = FileUtil.uniqueFileName(newPath);	

		if (sourcePath == null)
			return null;
		
		if (newPath == null)
			return null;
		
		// An undecodable source returns null before any output file is created.
		Bitmap bitmap = BitmapFactory.decodeFile(sourcePath);
		
		if (bitmap == null)
			return null;
		
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		try 
		{
			fos = new FileOutputStream(newPath);		
			bos = new BufferedOutputStream(fos);
	
			// The image is written as JPEG at quality 100 through a buffered stream.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			
			bos.flush();
			bos.close();
			
			succeed = true;
		}
		catch (FileNotFoundException nf)
		{		
		}
		catch (IOException io)
		{
		}
		
		// On a failed write, the partial output is closed and deleted and the source is left
		// untouched.
		if (!succeed)
		{
			try
			{
				if (bos != null)
					bos.close();
			}
			catch (IOException io)
			{
			}
			
			File file = new File(newPath);
			
			if (file.exists())
				file.delete();

			return null;
		}
		
		if (succeed)
		{
			// After a successful write the source is deleted, so only the JPEG copy remains.
			File file = new File(sourcePath);
			
			if (file.exists())
				file.delete();
		}
		
		return newPath;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) 
	{		
		// A cursor that arrives after this load has finished is ignored until onCreateLoader
		// starts a new one.
		if (loadDone)
			return;
		
		if (cursor != null)
		{
			MediaSyncTask syncTask = new MediaSyncTask(this); 
						
			// The start listener turns the cursor into photos and moves the current index onto the
			// previously shown photo.
			syncTask.setOnSyncStartListener(new MediaSyncTask.OnSyncStartListener() 
			{
				@Override
				public void onSyncStart()
				{
					loadPhotosFromCursor(cursor);
					syncCurrentPosition();
				}
			});
			
			syncTask.setOnSyncCompleteListener(new MediaSyncTask.OnSyncCompleteListener() 
			{	
				@Override
				public void onSyncComplete()
				{
					// Publishes the new list to both adapters. Because displayedPhotos and photos
					// become the same list object, later index lookups see it.
					displayedPhotos = photos;	
					
					thumbnailFragment.adapter.setPhotos(displayedPhotos);
					pagerAdapter.notifyDataSetChanged();
					thumbnailFragment.adapter.notifyDataSetChanged();
					
					updateAfterLoad();
					
					progressBar.setVisibility(View.GONE);
					loadDone = true;	
					
					// When no photos remain (for example, all were deleted), the screen shows a
					// toast and closes.
					if (displayedPhotos.size() <= 0)
				    {
						Toast.makeText(PhotoViewerActivity.this, getString(R.string.PhotoNotFound), Toast.LENGTH_LONG).show();
				    	finish();
				    }
				}
			});
			syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	
		}	
	}
	
	void saveToFolder(String destPath, String sourcePath)
	{	
		// Moves the editor's file into destPath under the name uniqueFileName returns, then saves
		// and reloads through handleEditResult.
		String newPath = FileUtil.uniqueFileName(destPath + "/" + FileUtil.getFileName(sourcePath));
		
		if (newPath != null)
		{
			FileUtil.renameFile(new File(sourcePath), new File(newPath));
		}
		
		handleEditResult(true, newPath);
	}
	
	/**
	 * Shown when the editor saved its image outside the viewed folder. The user must pick copy,
	 * move or cancel, because the dialog can't be dismissed any other way.
	 */
	void showEditReturnDialog(final String folder, String sourceFolder, final LatestImage image)
	{
		final Dialog dialog =new Dialog(this);
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.photo_external_edit_return_dialog);
		dialog.setCancelable(false);
		TextView description = (TextView) dialog.findViewById(R.id.tv_desciption);				
		Button copyButton = (Button) dialog.findViewById(R.id.btn_copy);
		Button moveButton = (Button) dialog.findViewById(R.id.btn_move);
		Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
			
		// Move is offered only when testWritable accepts the source folder, since a move removes
		// the file from there.
		if (FileUtil.testWritable(sourceFolder))
		{			
			description.setText(getString(R.string.photo_editor_save_file_to) + " " + image.imagePath +"." + "\n" + "\n" + getString(R.string.do_you_want_to_copy_move));
		}
		else
		{
			description.setText(getString(R.string.photo_editor_save_file_to) + " " + image.imagePath +"." + "\n" + "\n" + getString(R.string.do_you_want_to_copy));
			
			moveButton.setVisibility(View.GONE);
		}

		copyButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				String newPath = null;
				
				String fileName = FileUtil.getFileName(image.imagePath);
				
				// The copy goes into the viewed folder under a unique name. A failed copy or an
				// IOException clears newPath, and then the result is handled like a cancel.
				newPath = FileUtil.uniqueFileName(folder + "/" + fileName);
					
				if (newPath != null)
				{	
					try
					{
						if (!FileUtil.copyFile(new File(image.imagePath), new File(newPath)))
							newPath = null;
					}
					catch (IOException io)
					{
						io.printStackTrace();
						newPath = null;
					}
				}
				
				// Nothing copied: as cancel, nothing to save
				handleEditResult(newPath != null, newPath);
				dialog.dismiss();
			}
		});
		
		moveButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				String newPath = null;
				
				String fileName = FileUtil.getFileName(image.imagePath);
				
				newPath = FileUtil.uniqueFileName(folder + "/" + fileName);
					
				if (newPath != null)
				{	
					// After a successful rename, the old media row is deleted by its id.
					if (FileUtil.renameFile(new File(image.imagePath), new File(newPath)))
					{
						getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaColumns._ID + "=" + image.imageId, null);
					}
					else
						newPath = null;
				}
				
				// Nothing moved (as across storage volumes): as cancel, the file stays where it is
				handleEditResult(newPath != null, newPath);
				dialog.dismiss();
			}
		});
				
		cancelButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
		        // Cancel saves nothing and only reloads if a change flag is already set.
		        handleEditResult(false, null);
		        dialog.dismiss();
			}
		});
		
		dialog.show();		
	}
	
	
	
	void handleEditResult(boolean update, String newPath)
	{
		// When update is true, the saved path is converted to JPEG if needed, tracked, saved
		// through ImageSaveTask and reloaded. When update is false, the method only calls
		// reloadPhotos.
		if (update == true)
		{	
			// Forces the next reloadPhotos to query again, so the saved file appears.
			mediaChanged = true;
			
			String sourceFile = newPath; 
			
			// Convert PNG or other formats to JPEG.
			if (!isJpegPath(sourceFile))
			{
				// For example, "/x/edit.png" becomes a JPEG next to it, and the PNG is deleted. If
				// conversion fails, sourceFile keeps the original path.
				newPath = convertToJpeg(sourceFile);
				
				// succeed
				if (newPath != null)
				{
					sourceFile = newPath;
				}
			}
			
			if (isJpegPath(sourceFile))
			{
				if (editedTracker != null)
				{
					// If the tracker does not accept the file, it is re-encoded in place by
					// writeBackJpeg and then tracked again.
					if (!editedTracker.track(sourceFile))
					{
						if (writeBackJpeg(sourceFile))
						{
							editedTracker.track(sourceFile);
						}
					}		
				}	
			}
			
			progressBar.setVisibility(View.VISIBLE);
			
			String[] array = { sourceFile };

			// The save task receives a one-element array holding the final path.
			ImageSaveTask saveTask = new ImageSaveTask(this, array);
			saveTask.setOnSavePrepareListener(new ImageSaveTask.OnSavePrepareListener() 
			{
				@Override
				public void onPrepare()
				{				
					try
					{
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        			{
        				// The prepare step pauses for 100 ms before the save.
        				Thread.sleep(100);   								
        			}
        			else
        			{
        				Thread.sleep(100);         				
        			}
        		}
        		catch(InterruptedException e)
        		{
        			e.printStackTrace();
        		}	
				}
			});
			saveTask.setOnSaveFinishedListener(new ImageSaveTask.OnSaveFinishedListener() 
			{
				@Override
				public void onFinished() 
				{
					// After saving, the list is reloaded and the progress overlay hidden.
					reloadPhotos();		
					progressBar.setVisibility(View.GONE);		
				}
			});
			saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	
		}
		else	
		{
			reloadPhotos();
		}
	}
	

	/**
	 * Return true if the given name is a JPEG.
	 */
	public boolean isJpegAt(int index, ArrayList<PhotoItem> photos)
	{
		// Note: Determines if according to the file extension. 
			
		String name = photos.get(index).getName();
		
		// Decides by the extension of the display name, ignoring case: "IMG.JPEG" is true and
		// "a.png" false. A name without a dot is compared whole.
		if (name == null)
			return false;
		
		String extension = name.substring(name.lastIndexOf('.') + 1);
		
		return 	extension.equalsIgnoreCase("jpg") ||
				extension.equalsIgnoreCase("jpeg");
	}
	
	/**
	 * Return true if the given path is a writable file.
	 */
	public boolean isWritableAt(int index, ArrayList<PhotoItem> photos)
	{
		// Checks File.canWrite on the stored path; a null path counts as not writable.
		String path = photos.get(index).getPath();
		
		if (path == null)
			return false;
		
		File file = new File(path);
		
		return file.canWrite();
	}
	
	/**
	 * Re-encodes a JPEG in place. It first moves the file to a unique name in folderPath, decodes
	 * that copy, and writes a new JPEG at the original path. Re-encoding through a Bitmap writes
	 * the pixels without the original EXIF block.
	 */
	boolean writeBackJpeg(String filePath)
	{
		boolean succeed = false;
		
		if (filePath == null)
			return false;
		
		// The file is moved aside first, so the original path is free for the new output.
		String newPath = FileUtil.uniqueFileName(folderPath + "/" + FileUtil.getFileName(filePath));	
		
		if (newPath != null)
		{	
			FileUtil.renameFile(new File(filePath), new File(newPath));
			Bitmap bitmap = BitmapFactory.decodeFile(newPath);
			
			FileOutputStream fos = null;
			BufferedOutputStream bos = null;
			
			try 
			{
				fos = new FileOutputStream(filePath);	
				bos = new BufferedOutputStream(fos);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				bos.flush();
				bos.close();
				
				succeed = true;
			}
			
			// self-handled exception
			catch (FileNotFoundException nf)
			{		
			}
			
			catch (IOException io)
			{
			}
			
			// On failure, the partial output is deleted and the moved file is renamed back,
			// restoring the starting state.
			if (!succeed)
			{		
				File file = new File(filePath);
				
				if (file.exists())
					file.delete();
				
				if (newPath != null)
				{
					FileUtil.renameFile(new File(newPath), new File(filePath));
				}
				
				return false;
			}
			
			if (succeed)
			{	
				// On success, the moved-aside copy is deleted.
				File file = new File(newPath);
				
				if (file.exists())
					file.delete();
			}
		}
		else
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Applies the same case-insensitive jpg/jpeg test to a full path. Everything after the last
	 * dot counts, so "/d.x/photo" yields "x/photo" and is false.
	 */
	public boolean isJpegPath(String path)
	{
		
		if (path == null)
			return false;
		
		String extension = path.substring(path.lastIndexOf('.') + 1);
		
		return 	extension.equalsIgnoreCase("jpg") ||
				extension.equalsIgnoreCase("jpeg");
			
	}

	/**
	 * When the folder scan ends, this clears taskRunning and reloads if a change flag is set.
	 */
	FolderScanTask.OnScanFinishedListener scanListener = new FolderScanTask.OnScanFinishedListener()
	{
		@Override
		public void onScanFinished()
		{
			taskRunning = false;
			reloadPhotos();
		}
	};
	
	@SuppressLint("NewApi")
	public void startScan()
	{
		// taskRunning is set before the task starts, so a resume during the scan won't start a
		// competing load.
		taskRunning = true;

		FolderScanTask scanTask = new FolderScanTask(this, false);
		scanTask.setOnScanFinishedListener(scanListener);
		scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	
	
	/**
	 * Handler that holds its activity only weakly and drops messages once the activity has been
	 * collected.
	 */
	public static class ActivityHandler extends Handler
	{
		 private WeakReference<PhotoViewerActivity> activityRef;
		 
		 
	     private ActivityHandler(PhotoViewerActivity activity)
	     {
	    	 activityRef =  new WeakReference<PhotoViewerActivity>(activity);  
	     }
	     
	     @Override
	     public void handleMessage(Message msg)
	     {
	         PhotoViewerActivity activity = activityRef.get();
	         
	         if (activity == null)
	             return;
	         
	         super.handleMessage(msg);  
	     }
	}

	/**
	 * Hands the current photo to an external editor. It does nothing when the index is out of
	 * range or when no shareable copy can be made.
	 */
	void openInEditor()
	{
		if (getCurrentIndex() >= 0 && getCurrentIndex() < displayedPhotos.size())
		{	
			currentPath = displayedPhotos.get(getCurrentIndex()).getPath();
			
			// Each edit starts a new tracker and clears the previous shared copies.
			editedTracker =new EditedImageTracker();
			editedTracker.setPath(currentPath);
			
			externalEditor.clear();
			
			Uri uri = externalEditor.shareFile(new File(currentPath));
			
			// No copy to edit
			if (uri == null)
				return;
			
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_EDIT);
			// The editor gets the shared copy both as its input and as EXTRA_OUTPUT, with read and
			// write grants.
			intent.setDataAndType(uri, "image/jpeg");
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);	
			}
			else
			{
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			}		
	
			// The launch time is stored only when some app can handle ACTION_EDIT. It is kept in
			// seconds to match the media store's DATE_MODIFIED.
			if (intent.resolveActivity(PhotoViewerActivity.this.getPackageManager()) != null) 
			{
				launchTime = System.currentTimeMillis() / 1000;
				saveEditorLaunchTime();
				
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		
				startActivityForResult(intent, REQUEST_EDIT);
			}
		}
	}
	
	
	
	/**
	 * Confirm and delete files
	 */
	public void confirmDelete()
	{
		// The count is 1 outside selection mode and the selection size inside it. It picks the
		// singular or plural message suffix.
		int selectedCount;
		String confirmMessage;
		
		if (!isSelectionMode())
		{	
			selectedCount = 1;
		}
		else
		{
			selectedCount = selectedItems.size();	
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(PhotoViewerActivity.this);
		
		if (selectedCount == 1)
		{	
			confirmMessage = getString(R.string.deletefile_prefix) + " " + String.valueOf(selectedCount) + " " +  getString(R.string.deletefile_end1);
		}
		else
		{	
			confirmMessage = getString(R.string.deletefile_prefix) + " " + String.valueOf(selectedCount) + " " + getString(R.string.deletefile_endN);
		}
	
		builder.setMessage(confirmMessage).setCancelable(false)
		.setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{	
				// Marks the media as changed so that the reload actually runs a query.
				mediaChanged = true;
				
				if (!isSelectionMode())
				{
					String filePath = displayedPhotos.get(getCurrentIndex()).getPath();
			    	File file =  new File(filePath);	

					// The single-photo delete removes the media row by id first and then the file
					// itself.
					getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaColumns._ID + "=" + displayedPhotos.get(getCurrentIndex()).getId(), null);	
							
					if(file.exists())
			        	file.delete(); 
					
					reloadPhotos();
			    }
				else
				{	
					// Deleting a selection goes through startScan, which reloads when its task
					// finishes.
					startScan();
				}
			}
		})
		.setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.cancel();
			}
		});


		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Returns the boxed index. Comparisons with int literals unbox it, so it must not be null.
	 */
	public Integer getCurrentIndex() 
	{
		return viewState.index;
	}

	/**
	 * NOTE: called after loading from the media provider.
	 * Keeps the current index on the previously shown photo if it is still there.
	 */
	void syncCurrentPosition()
	{
		// Restores the position after a load. Example: with photos [A,B,C,D], index 2 and path B,
		// photos[2] is C, so the upward search finds B at 1. If the path is not found, the index
		// becomes 0 and the path A. Each search is capped at 10000 steps.
		int count = photos.size();
		
		int found = 0;
		
		// An index of -1 from an earlier empty list becomes 0 once photos exist.
		if (count > 0 && getCurrentIndex() == -1)
		{
			viewState.index =0;
		}
		
		// An empty list stores -1 and the empty path; the sync-complete listener then closes the
		// screen.
		if (count <= 0)
		{
			viewState.index = -1;
			currentPhotoPath = "";
			return;
		}

		if (count > getCurrentIndex())
		{
			String value = photos.get(getCurrentIndex()).getPath();
			
			if (currentPhotoPath.equals(value))
				return; // No need to change current index, current position is OK
			
			// find upward
			int	searchIndex = getCurrentIndex() - 1;
			
			// The upward search runs first, since deletions above the current photo shift it to a
			// lower index.
			for (int i = 0; i < 10000; i++)
			{
				if (searchIndex < 0)
					break;
				
				value = photos.get(searchIndex).getPath();
					
				if (currentPhotoPath.equals(value))
				{
					found = 1;
					viewState.index = searchIndex;
					break;
				}	
				
				searchIndex = searchIndex -1; 
			}
			
			// find downward
			if (found == 0)
			{	
				searchIndex = getCurrentIndex() + 1;
				
				for (int i = 0; i < 10000; i++)
				{
					if (searchIndex >= count)
						break;
					
					value = photos.get(searchIndex).getPath();
		
					if (currentPhotoPath.equals(value))
					{
						found = 1;
						viewState.index = searchIndex;
						break;
					}	
					
					searchIndex = searchIndex + 1; 
				}
			}
			
			if (found == 0)
			{
				viewState.index = 0;
				currentPhotoPath = photos.get(getCurrentIndex()).getPath();
			}
		}
		else
		{
			if (count <= getCurrentIndex())
			{
				// If the old index is past the end of the shorter list, the search starts at the
				// last element and goes down.
				int	searchIndex = count -1;
				
				for (int i = 0; i < 10000; i++)
				{
					if (searchIndex < 0)
						break;
					
					String value = photos.get(searchIndex).getPath();
					
					if (currentPhotoPath.equals(value))
					{
						found = 1;
						viewState.index = searchIndex;
						break;
					}	
					
					searchIndex = searchIndex -1; 
				}
				
				if (found == 0)
				{
					viewState.index = 0;
					currentPhotoPath = photos.get(0).getPath();
				}
			}
			else
			{
				viewState.index = 0;
				currentPhotoPath = photos.get(0).getPath();
			}		
		}
	}

	public boolean isSelectionMode() 
	{
		return viewState.selectionMode;
	}

	// Cursor loader manager

	private static final int LOADER_ID_PHOTOS = 1;
	
	/**
	 * Start loading or restart loading if it was already loading
	 */
	void initOrRestartLoader()
	{	
		// The first call creates the loader. Later calls restart it so that onCreateLoader builds
		// a fresh query; initLoader would reuse the existing loader and its last cursor.
		if (!loaderStarted)
		{	
			getLoaderManager().initLoader(LOADER_ID_PHOTOS, null, this);
			loaderStarted = true;	
		}
		else
		{	
			getLoaderManager().restartLoader(LOADER_ID_PHOTOS, null, this);
		}
	}


	/**
	 * Put the thumbnail fragment into its container.
	 */
	void setupFragment() 
	{
		thumbnailFragment = new PhotoGridFragment();

		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		// Places the grid fragment in the recyclerview_fake container; commit() only schedules the
		// transaction.
		transaction.replace(R.id.recyclerview_fake, thumbnailFragment);
		transaction.commit();
	}
	
	/**
	 * Creates a pager page per photo from displayedPhotos, with rotation taken from EXIF.
	 */
	class PhotoPagerAdapter extends FragmentStatePagerAdapter
	{	
		public PhotoPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}
		
		@Override
		public int getItemPosition(Object object) 
		{
			// POSITION_NONE makes notifyDataSetChanged rebuild every page. This is needed because
			// a reload can put a different photo at the same position.
			return POSITION_NONE; 
		}

		@Override
		public Fragment getItem(int position)
		{
			PhotoPageFragment fragment = new PhotoPageFragment(position);
			fragment.setUri("file://" + displayedPhotos.get(position).getPath());
			
			int degree = 0 ;
			
			boolean shouldRotate = false;
			boolean hasOrientation = false;
			boolean hasExif = false;
			
			ExifReader exifReader = new ExifReader(displayedPhotos.get(position).getPath());
			
			ExifOrientationTag tag = exifReader.getOrientationTag();			
		
			ExifInterface exif = exifReader.getExif();
			
			// Rotation is applied only when the file has EXIF data and an orientation value.
			if (exif != null)
			{
				hasExif = true;
				
			}
			
			exifReader.release();
			
			if (hasExif)
			{
				if (tag.getValue() != null)
				{	
					hasOrientation = true;
				}
			}
			
			// Update the value of shouldRotate
			if (hasExif && hasOrientation)
			{
				shouldRotate = true;
			}
			else
			{
				shouldRotate = false;
			}
			
			if (shouldRotate)
			{
				String value = tag.getValue();
			
				// EXIF orientation values
				if (Integer.valueOf(value)	!= ExifInterface.ORIENTATION_NORMAL )
				{
					if (Integer.valueOf(value)	== ExifInterface.ORIENTATION_ROTATE_90 )
					{
						degree = 90;
					}
					else if (Integer.valueOf(value)	== ExifInterface.ORIENTATION_ROTATE_180 )
					{
						degree = 180;
					}
					else if (Integer.valueOf(value)	== ExifInterface.ORIENTATION_ROTATE_270)
					{
						degree = 270;
					}
					else
					{
						degree = 0; // default value
					}		
				}
				else
				{
					degree = 0;
				}
				
			}
			else
			{
				degree = 0;
			}
			
		
			fragment.setOrientation(degree);	
			// Cached by position so the page-change listener can start loading the selected page.
			// The entry is removed again when the page is destroyed in destroyItem(...) below.
			fragmentCache.put(position, fragment);
			return fragment;
		}

		@Override
		public int getCount() 
		{
			// The page count always follows displayedPhotos.
			return displayedPhotos.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) 
		{
			super.destroyItem(container, position, object);
			
			// Drops the cache entry so that onPageSelected never reaches a destroyed page.
			PhotoPageFragment fragment = fragmentCache.remove(position);

			if (fragment != null && fragment.imageView != null)
			{
				// Release fragment early
				fragment.showLoading();

				// Force GC
				System.gc();
			}
		}
	}	

	
	@Override
	public void onLoaderReset(Loader<Cursor> arg0) 
	{
	}

	/**
	 * Builds the query for the viewed folder. It resets loadDone and shows progress before the
	 * load starts.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg1)
	{
		if (id == LOADER_ID_PHOTOS)
		{	
			loadDone = false;
			progressBar.setVisibility(View.VISIBLE);	
			
			// These columns are the ones loadPhotosFromCursor reads.
			String[] projection =
			{   
				MediaColumns._ID,
			    MediaColumns.DATA,
			    MediaColumns.DISPLAY_NAME,   
			    MediaColumns.DATE_MODIFIED,
			};
			int	index = 0;
			File dir = new File(folderPath);
			File[] files = dir.listFiles();
				        
	        String selection = null;
			String bucketId = null;
			
			// Get bucket ID from query database
			for (index = 0; files != null && index < files.length; index++)
			{
				// find the first readable and existed file in the folder.
				String path = FileUtil.findFileAt(folderPath, index);
				
				// The bucket id comes from the first file FileUtil.findFileAt returns that
				// MediaQuery can map. If none maps, the selection becomes bucket_id='null', which
				// matches no rows, and the screen closes as empty.
				if (path != null)
				{
					bucketId = MediaQuery.getBucketId(this, path);
				
					if (bucketId != null)
					{
						break;
					}
				}
							
			}

			selection = "bucket_id=" + "'" + bucketId + "'";
			
			// Adds a MIME filter by Config.cameraMode: none for allImageFormats, JPEG or PNG for
			// jpegAndPng, and JPEG only otherwise. For example: ( mime_type='image/jpeg' OR
			// mime_type='image/png' ) AND bucket_id='<id>'.
			if (Config.cameraMode == CameraMode.allImageFormats) 
			{
				// DO NOTHING
			}
			else if (Config.cameraMode == CameraMode.jpegAndPng) 
			{
				selection = "( " + "mime_type='image/jpeg'" + " OR " + "mime_type='image/png'" + " ) " +  "AND " + selection;
			}
			else
			{
				selection = "mime_type='image/jpeg'" + " AND " + selection;
			}
	        
	        // Newest first, so index 0 is the most recently modified photo.
	        CursorLoader cursorLoader = new CursorLoader(
        		this,
        		MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 	
        		projection,
                selection,
                null,	
                MediaColumns.DATE_MODIFIED + " DESC");	
			
			return cursorLoader;
		}
		return null;
	}	

	
    /**
     * Request codes for the editor and share intents; only REQUEST_EDIT results are acted on.
     */
    private static final int REQUEST_EDIT = 105;	
    private static final int REQUEST_SHARE = 104;	
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);
	         
	    // Both result codes mark a return. checkEditorReturn decides from file times whether
	    // anything was saved.
	    if (requestCode == REQUEST_EDIT) 
	    {
	        if (resultCode == RESULT_OK) 
	        {
	        	returnedFromEditor = true; 
	        }
	        else 
	        {      	
		    	returnedFromEditor = true; 
	        }
	    }
	}
	
	// Load viewer preferences.
	public void loadViewerPrefs()
	{
		// prefs is reused for two files, so it points at whichever was opened last; the save
		// methods reopen their own file.
		prefs = getSharedPreferences("JK.Fantasy_ForPhotoViewer.ini", MODE_PRIVATE);
		rowMode = prefs.getInt("number_row", 1);
	}

	// Load editor preferences
	public void loadEditorPrefs()
	{
		prefs = getSharedPreferences("JK.Fantasy_ForPhotoExEditor.ini", MODE_PRIVATE);
		launchTime = prefs.getLong("time_for_launch_ex_editor", 0);
	}
	
	// Check the returned file from external editor.
	void checkEditorReturn()
	{	
		// The shared copy's modification time, in ms divided by 1000, must be later than
		// launchTime. With launchTime 1000, a time of 1000500 ms gives 1000, which is not later,
		// and 1001000 gives 1001, which counts as saved.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			// Don't save image if file time is too old.
			if (externalEditor.getLastModified() / 1000 > launchTime)	
			{	
				// OK, File saved. We can save this file to the same folder as viewer.
				saveToFolder(folderPath, externalEditor.getLastSharedPath());
			}
			else
			{	
				// The user may have saved the file to other storage or cancelled.
				// Try to search for the last edited file and save it to folder if found it.
				LatestImage latestImage = new LatestImage();
				// Otherwise the newest media-store image is taken. It is used only if its
				// DATE_MODIFIED is later than the launch.
				MediaQuery.queryLatestImage(this, latestImage);
				
				// Can't find good one, then return
				if (latestImage.found == false)
				{	
					handleEditResult(false, null);
					return;
				}
				
				// the file time stamp is too old, then return.
				if (launchTime >= latestImage.dateModified)
				{
					handleEditResult(false, null);
					return;
				}
				
				String otherPath = FileUtil.getParentPath(latestImage.imagePath);
				
				// file is saved in the same folder
				if (otherPath.equals(folderPath))
				{	
					// Rename the file
					String newPath = FileUtil.uniqueFileName(latestImage.imagePath);
					
					// An image in the viewed folder is renamed to the name uniqueFileName returns,
					// and its old media row is deleted by id before saving.
					if (newPath != null)
					{
						FileUtil.renameFile(new File(latestImage.imagePath), new File(newPath));	
						
						// Delete the original record in the database.
						getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaColumns._ID + "=" + latestImage.imageId, null);
					}
							
					handleEditResult(true, newPath);
					return;	
				}			
				// File saved to somewhere else on external or internal storage	
				else
				{
					// An image saved in another folder leads to the copy/move dialog.
					showEditReturnDialog(folderPath, otherPath, latestImage);
					return;
				}	
			}
		}
		else
		{
			// Don't save image if file time is too old.
			if (externalEditor.getLastModified() / 1000 > launchTime)
			{	
				// On this branch the edited shared copy itself is handed to handleEditResult,
				// without moving it first.
				handleEditResult(true, externalEditor.getLastSharedPath());
				return;
			}
			else
			{	
				// Remove the last shared path.
			
				String filePath = externalEditor.getLastSharedPath();
				
		    	// An unchanged shared copy is deleted before searching for an image the editor
		    	// saved elsewhere.
		    	File file =  new File(filePath);	
						
				if(file.exists())
		        	file.delete(); 

				// The user may have saved the file to other storage or cancelled.
				// Try to search for the last edited file and save it to folder if found it.
				LatestImage latestImage = new LatestImage();
				MediaQuery.queryLatestImage(this, latestImage);
				
				// Can't find good one, then return
				if (latestImage.found == false)
				{	
					handleEditResult(false, null);
					return;
				}
				
				// the file time stamp is too old, then return.
				if (launchTime >= latestImage.dateModified)
				{
					handleEditResult(false, null);
					return;
				}
				
				String otherPath = FileUtil.getParentPath(latestImage.imagePath);
				
				// file is saved in the same folder
				if (otherPath.equals(folderPath))
				{	
					// Rename the file
					String newPath = FileUtil.uniqueFileName(latestImage.imagePath);
	
					if (newPath != null)
					{
						FileUtil.renameFile(new File(latestImage.imagePath), new File(newPath));	
						
						// Delete the original record in the database.
						getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaColumns._ID + "=" + latestImage.imageId, null);
					}
							
					handleEditResult(true, newPath);
					return;	
				}			
				// File saved to somewhere else on external or internal storage	
				else
				{
					showEditReturnDialog(folderPath, otherPath, latestImage);
					return;
				}	
			
			}
		}
	}
	
	
	// Call after all photos loaded from media.
	void updateAfterLoad()
	{	
		// Refreshes the selection bar and moves the pager to the synced index after a load.
		updateSelectionUi();
		scrollToCurrent();	
	}
	
	void scrollToCurrent()
	{
		if (displayedPhotos.size() == 0)
		{
			pagerAdapter.notifyDataSetChanged();
			thumbnailFragment.adapter.notifyDataSetChanged();
		}	
		else
		{
			// The 100 ms delay lets the notify calls below rebuild the pages before the pager
			// jumps to the current index.
			pager.postDelayed( new Runnable() 
			{
				@Override
				public void run()
				{
					if (getCurrentIndex() >= 0)
					{	
						pager.setCurrentItem(getCurrentIndex());
					}	
				}
			}, 100);
			
			pagerAdapter.notifyDataSetChanged();
			thumbnailFragment.adapter.notifyDataSetChanged();
		}	
	}
	

	/**
	 * Keeps one page on each side of the current one alive.
	 */
	private static final int PAGE_LIMIT_FRAGMENTS = 1;
	
	/**
	 * Setup ViewPager and its PagerAdapter
	 */
	 void setupPager()
	 {
	 	// Wires page changes to the shared index and path, then attaches the adapter.
	 	pagerAdapter = new PhotoPagerAdapter(this.getSupportFragmentManager());
	 	
	    pager = (ViewPager) this.findViewById(R.id.pager);
	    
	    pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() 
	    {	
			@Override
			public void onPageSelected(int position)
			{
				// Index and path are updated together, so a later syncCurrentPosition matches the
				// photo really shown.
				viewState.index = position;
				
				currentPhotoPath = displayedPhotos.get(position).getPath();
				
				// load the image of the selected page if it has not been started yet
				PhotoPageFragment fragment = fragmentCache.get(position);
				
				if (fragment != null)
				{
					// Starts the image load for the selected page only once, and only after its
					// view exists.
					if (fragment.imageLoadStarted == false)
					{	
						if (fragment.imageView != null)
							fragment.loadImage();
					}
				}
				
				// set the selected position to current position
				thumbnailFragment.recyclerView.scrollToPosition(getCurrentIndex());
				
				// Redraws the thumbnails after the grid scrolls to the selected index.
				thumbnailFragment.adapter.notifyDataSetChanged();
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) 
			{
			}

			@Override
			public void onPageScrolled(int arg0,float arg1, int arg2) 
			{
			}
		});
	    
	    pager.setOffscreenPageLimit(PAGE_LIMIT_FRAGMENTS);
	    pager.setAdapter(pagerAdapter);
	}
	 
	public void saveEditorLaunchTime()
	{
		// commit() writes synchronously, so the launch time is stored before the editor starts.
		prefs = getSharedPreferences("JK.Fantasy_ForPhotoExEditor.ini", MODE_PRIVATE);
		
		// Write the time when launch external editor
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("time_for_launch_ex_editor", launchTime);
		editor.commit();
	}
	
	public void saveRowPreference()
	{
		prefs = getSharedPreferences("JK.Fantasy_ForPhotoViewer.ini", MODE_PRIVATE);
		
		// Save the mode of grid
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("number_row", rowMode);
		// Persists the row mode read by loadViewerPrefs on the next start.
		editor.commit();
	}
	
	/**
	 * The top bar slides up and the thumbnail strip slides down. Each becomes GONE only when its
	 * animation ends, while topBarVisible turns false at once.
	 */
	public void hideBars()
	{
		Animation hideTopBarAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_up_hide);
		
		hideTopBarAnimation.setAnimationListener(new Animation.AnimationListener() 
        { 
        	@Override
            public void onAnimationStart(Animation animation) 
            {   
            }     
                  
        	@Override
    		public void onAnimationRepeat(Animation animation) 
        	{
            }

			@Override 
            public void onAnimationEnd(Animation animation) 
            {
            	topBar.setVisibility(View.GONE);
            }
        }); 
		
		topBar.startAnimation(hideTopBarAnimation);
		
		Animation hideRecyclerAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_down_hide);
		
		hideRecyclerAnimation.setAnimationListener(new Animation.AnimationListener() 
        {
        	@Override
            public void onAnimationStart(Animation animation) 
            {   
            }     
                  
        	@Override
    		public void onAnimationRepeat(Animation animation) 
        	{
            }

			@Override 
            public void onAnimationEnd(Animation animation) 
            {
            	recyclerContainer.setVisibility(View.GONE);
            }
        }); 
		
		recyclerContainer.startAnimation(hideRecyclerAnimation);				
		topBarVisible =false;
	}
	 
	 
	public void showBars()
	{
		// Views are made VISIBLE when their animation starts, so they slide in rather than pop in.
		Animation topBarAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_down_show);
			 
		topBarAnimation.setAnimationListener(new Animation.AnimationListener() 
		{
		     public void onAnimationStart(Animation animation) 
		     {
		    	 topBar.setVisibility(View.VISIBLE);
		     }
		                     
		     public void onAnimationRepeat(Animation animation) 
		     {
		     }

		     public void onAnimationEnd(Animation animation) 
		     {
		     }
		});
		    
		topBar.startAnimation(topBarAnimation);
		
		Animation recyclerAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_up_show);
		
		recyclerAnimation.setAnimationListener(new Animation.AnimationListener() 
		{
		     	public void onAnimationStart(Animation animation) 
		     	{
		     		recyclerContainer.setVisibility(View.VISIBLE);
		     	}
		             
		     	public void onAnimationRepeat(Animation animation)
		     	{
		     	}

		     	public void onAnimationEnd(Animation animation) 
		     	{
		     		
		     	}
	    });
			    
		recyclerContainer.startAnimation(recyclerAnimation);
		
		topBarVisible = true;
	}
	
	/**
	 * Builds a multi-share intent typed image/jpeg that grants read access to the URIs.
	 */
	public void shareImages()
    {			
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Here are some photos.");
		shareIntent.setType("image/jpeg");
		ArrayList<Uri> uris = new ArrayList<Uri>();
		
		// Outside selection mode only the current photo is shared, whatever its format.
		if (!isSelectionMode())
		{	
			// when share one image, share it even it is not jpeg
			File sourceFile = new File(displayedPhotos.get(getCurrentIndex()).getPath());	
			
			shareHelper.release();
			Uri uri = shareHelper.getUri(sourceFile);
			uris.add(uri);
			
			shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			
			startActivityForResult(shareIntent, REQUEST_SHARE);
		}
    	else
    	{	
    		int shareLimit = 20;
    		
    		// More than 20 selected photos shows a notice instead of sharing.
    		if (selectedItems.size() > shareLimit)
    		{
    			AlertDialog.Builder builder = new AlertDialog.Builder(PhotoViewerActivity.this);
    			
    			builder.setMessage(getString(R.string.SharePhotoExceedMaxFilesNuma)).setCancelable(false)
    			.setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() 
    			{
    				@Override
    				public void onClick(DialogInterface dialog, int id) 
    				{
    					dialog.cancel();
    				}
    			});
    			
    			AlertDialog alert = builder.create();
    			alert.show();	
    		}
    		else
    		{	
	        	// URIs follow the HashMap's iteration order, not the order of the photo indexes.
	        	for (Map.Entry<Integer, SelectionItem> entry : selectedItems.entrySet()) 
	        	{	
	        		int index = entry.getKey();
	        		
					File sourceFile = new File(displayedPhotos.get(index).getPath());	
					
					shareHelper.release();
					Uri uri = shareHelper.getUri(sourceFile);
					uris.add(uri);
				}  
	        	
	        	shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				
	        	startActivityForResult(shareIntent, REQUEST_SHARE);  	
    		}			
    	}	
    }
}
