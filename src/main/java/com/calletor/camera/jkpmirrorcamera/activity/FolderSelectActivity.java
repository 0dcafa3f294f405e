/*
 * Walks folders one level at a time, starting from the caller's folder, and returns the chosen
 * path in a result. shownEntries and shownNames are refilled together, so a list position indexes
 * both. The adapter is backed by shownNames, so each refill only needs notifyDataSetChanged. Two
 * modes share the list: a folder's subfolders, or the storage roots, with showingRoots telling
 * which one is active. OK is disabled while the roots are shown, so confirm() only ever returns a
 * folder that was actually opened.
 */
package com.calletor.camera.jkpmirrorcamera.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calletor.camera.jkpmirrorcamera.R;
import com.calletor.camera.jkpmirrorcamera.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lets the user pick the save folder. Started by MainActivity with request 104 and the current
 * folder in the string extra "folder_path"; returns the chosen folder the same way.
 */
@SuppressWarnings("deprecation")
public class FolderSelectActivity extends Activity
{
	//----------------------------------------------------------------------------------------------------
	// Layout elements
	//----------------------------------------------------------------------------------------------------
	TextView folderPathView ;
	ListView folderListView ;
	Button upButton ;
	Button okButton ;
	Button cancelButton ;
	ArrayAdapter<String> adapter ;

	//----------------------------------------------------------------------------------------------------
	// Navigation state
	//----------------------------------------------------------------------------------------------------
	String currentPath ;							// The folder shown, returned by OK
	boolean showingRoots = false ;					// true while the storage roots are listed
	final ArrayList<String> shownEntries = new ArrayList<String>() ;	// Absolute paths of the listed entries
	final ArrayList<String> shownNames = new ArrayList<String>() ;		// Labels of the listed entries

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_folder_select);

		folderPathView = (TextView)findViewById(R.id.tv_folder_path) ;
		folderListView = (ListView)findViewById(R.id.lv_folders) ;
		upButton = (Button)findViewById(R.id.btn_folder_up) ;
		okButton = (Button)findViewById(R.id.btn_folder_ok) ;
		cancelButton = (Button)findViewById(R.id.btn_folder_cancel) ;

		// The adapter holds shownNames itself rather than a copy, which is why the navigation
		// methods clear and refill that same list.
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, shownNames) ;
		folderListView.setAdapter(adapter) ;
		folderListView.setEmptyView(findViewById(R.id.tv_folder_empty)) ;
		folderListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				openEntry(position) ;
			}
		}) ;

		upButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				goUp() ;
			}
		}) ;
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				confirm() ;
			}
		}) ;
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cancel() ;
			}
		}) ;

		// Start in the folder given by the caller, or at the primary storage
		String path = null ;
		Bundle bundle = getIntent().getExtras() ;
		if(bundle != null)
			path = bundle.getString("folder_path") ;
		// An extra that is present but does not name an existing folder also falls back to primary
		// storage.
		if(path == null || !new File(path).isDirectory())
			path = Environment.getExternalStorageDirectory().getAbsolutePath() ;
		openFolder(path) ;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Without the write permission, hand back to MainActivity so it can ask for it
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The deny flag is sent with a cancel result; cancel() sends no extras, so the caller
			// can tell the two cases apart by this extra alone.
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putBoolean("WriteStoragePermissionDeny", true);
			intent.putExtras(bundle);
			setResult(Activity.RESULT_CANCELED, intent);
			finish();
			return;
		}
	}

	//====================================================================================================
	// Navigation
	//====================================================================================================

	// Shows a folder and its writable subfolders
	void openFolder(String path)
	{
		// Storing the absolute form keeps the comparison in isRoot() working when the caller
		// passes a relative path.
		currentPath = new File(path).getAbsolutePath() ;
		showingRoots = false ;

		// Both lists are cleared and filled in the same order; an entry added to only one would
		// make openEntry() open the wrong folder.
		shownEntries.clear() ;
		shownNames.clear() ;
		for(File folder : listSubfolders(currentPath))
		{
			shownEntries.add(folder.getAbsolutePath()) ;
			shownNames.add(folder.getName()) ;
		}

		folderPathView.setText(currentPath) ;
		// Re-enabled here because showRoots() disabled it.
		okButton.setEnabled(true) ;
		adapter.notifyDataSetChanged() ;
	}

	// Lists the storage roots instead of a folder; currentPath stays as it was
	void showRoots()
	{
		// With this flag set, goUp() does nothing and openEntry() opens the chosen root as a
		// folder.
		showingRoots = true ;

		shownEntries.clear() ;
		shownNames.clear() ;
		for(String root : getRoots())
		{
			shownEntries.add(root) ;
			shownNames.add(root) ;
		}

		folderPathView.setText(getString(R.string.folder_select_storages)) ;
		// A storage has to be opened before OK can confirm it
		okButton.setEnabled(false) ;
		adapter.notifyDataSetChanged() ;
	}

	// Goes to the parent folder, or to the roots list from a storage root
	void goUp()
	{
		// The roots list is the top level, so there is nothing above it.
		if(showingRoots)
			return ;

		File parent = new File(currentPath).getParentFile() ;
		// The root check comes before the parent. If a root is /a/b, going up from it lists the
		// roots instead of opening /a. A null parent covers the file system top.
		if(isRoot(currentPath) || parent == null)
			showRoots() ;
		else
			openFolder(parent.getAbsolutePath()) ;
	}

	// Opens the listed entry at position
	void openEntry(int position)
	{
		// Guards against a position from a click that arrives after the list has changed.
		if(position < 0 || position >= shownEntries.size())
			return ;
		openFolder(shownEntries.get(position)) ;
	}

	// Returns the current folder to the caller
	void confirm()
	{
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// currentPath is never changed by showRoots(), and OK is disabled there, so the path sent
		// back is always the last folder opened.
		bundle.putString("folder_path", currentPath);
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
	}

	void cancel()
	{
		// No extras are attached, so the caller finds no deny flag.
		setResult(RESULT_CANCELED);
		finish();
	}

	//====================================================================================================
	// Folder helpers
	//====================================================================================================

	// The primary storage first, then the secondary ones
	static ArrayList<String> getRoots()
	{
		// The primary storage is always first. A secondary path is added only if its absolute form
		// is not already in the list, so duplicates are dropped.
		ArrayList<String> roots = new ArrayList<String>() ;
		roots.add(Environment.getExternalStorageDirectory().getAbsolutePath()) ;
		for(String path : FileUtil.getSecondaryStorages())
		{
			String root = new File(path).getAbsolutePath() ;
			if(!roots.contains(root))
				roots.add(root) ;
		}
		return roots ;
	}

	static boolean isRoot(String path)
	{
		// Rebuilds the roots list on every call, so a storage that appears or disappears is seen
		// at once.
		return getRoots().contains(new File(path).getAbsolutePath()) ;
	}

	// Writable, non-hidden subfolders sorted by name
	static ArrayList<File> listSubfolders(String path)
	{
		ArrayList<File> folders = new ArrayList<File>() ;
		File[] files = new File(path).listFiles() ;
		// null when the folder can't be listed
		if(files == null)
			return folders ;

		for(File file : files)
		{
			// Only entries that FileUtil.isWritableDir accepts are kept; everything else in the
			// folder is dropped.
			if(FileUtil.isWritableDir(file))
				folders.add(file) ;
		}
		Collections.sort(folders, new Comparator<File>()
		{
			@Override
			public int compare(File a, File b)
			{
				// Names are compared ignoring case, and ties are broken by a case-sensitive
				// compare so the order is fixed. For example, "Photos" and "photos" tie, then
				// "Photos" sorts first because 'P' (80) is less than 'p' (112).
				int c = a.getName().compareToIgnoreCase(b.getName()) ;
				return c != 0 ? c : a.getName().compareTo(b.getName()) ;
			}
		}) ;
		return folders ;
	}
}
