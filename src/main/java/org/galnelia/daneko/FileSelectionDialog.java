/*
 * Builds a dialog that lets the user browse downward from a root folder. It lists subfolders and
 * the files that match the given extensions, and leaves out names starting with a dot. create must
 * run first because it sets the root and the filter that getFileList uses, and through getView it
 * stores the view group that onItemClick later updates. Clicking a folder replaces the list and
 * the path label, while clicking a file passes the file and the file name field to the listener.
 */
package org.galnelia.daneko;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;

public class FileSelectionDialog implements AdapterView.OnItemClickListener {
	
	private Context				mContext					= null;
	private FileFilter			mFileFilter				= null;
	private File 						mRootDirectory		= null;
	private int 						mHeight						= 0;
	private OnFileSelectListener	mOnFileSelectListener		= null;
	private File 						mSelectedPath			= null;
	private ViewGroup			    mViewGroup				= null;
	
	public FileSelectionDialog(Context context, OnFileSelectListener listener,
			                   DisplayMetrics displayMetrics) {
		mContext					= context;
		mOnFileSelectListener		= listener;
		// The list height is half the screen, for example 1920 pixels gives 960.
		mHeight						= (int)(displayMetrics.heightPixels * 0.5);
	}
	
	private ArrayList<FileInfoArrayAdapter.FileInfo> getFileList(File fileDirectory) {
		File[] listFiles = fileDirectory.listFiles(mFileFilter);
		ArrayList<FileInfoArrayAdapter.FileInfo> fileInfoList = new ArrayList<FileInfoArrayAdapter.FileInfo>();
		// listFiles returns null when the folder cannot be listed, and then the list holds at most
		// the ".." entry.
		if (listFiles != null ) {
			for(File file : listFiles) {
				// Names starting with "." are hidden.
				if (!file.getName().startsWith(".")) {
					fileInfoList.add(new FileInfoArrayAdapter.FileInfo(file.getName(), file));					
				}
			}
			Collections.sort(fileInfoList);
		}
		// The ".." entry goes first only below the root, so the list never offers a way above it.
		if (!fileDirectory.getAbsolutePath().equals(mRootDirectory.getAbsolutePath())) {
			fileInfoList.add(0, new FileInfoArrayAdapter.FileInfo("..", new File(fileDirectory.getParent())));				
		}
		return fileInfoList;
	}
	
	private ViewGroup getView(File fileDirectory, LayoutInflater layoutInflater) {
		// Overwritten on each call, and onItemClick looks up its labels here.
		mViewGroup				= (ViewGroup)layoutInflater.inflate(R.layout.file_dialog, null, false);
		
		TextView	textView	= (TextView) mViewGroup.findViewById(R.id.setting_file_path);
		textView.setText(fileDirectory.getAbsolutePath());
		
		ListView	listView	= (ListView) mViewGroup.findViewById(R.id.setting_file_list);
		listView.setScrollingCacheEnabled(false);
		listView.setOnItemClickListener(this);
		listView.setAdapter(new FileInfoArrayAdapter(mContext, getFileList(fileDirectory)));

		ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
		// Gives the list a fixed height so the dialog does not grow with the number of entries.
		layoutParams.height	= mHeight;
		listView.setLayoutParams(layoutParams);
		
		return mViewGroup;
	}
	
	public Dialog create(File fileDirectory, String[] fileExtArray, String strFileName, 
			DialogInterface.OnClickListener positiveButtonOnClickListener) {
		mRootDirectory				= fileDirectory;
		mFileFilter						= getFileFilter(fileExtArray);
		AlertDialog.Builder builder		= new AlertDialog.Builder(mContext);
		
		builder.setTitle(R.string.preference_title_excel);
		builder.setPositiveButton(android.R.string.ok, positiveButtonOnClickListener);
		builder.setNegativeButton(android.R.string.cancel, null);
		
		// This first dialog only supplies an inflater, and the dialog that is returned comes from
		// the second create call.
		LayoutInflater layoutInflater = builder.create().getLayoutInflater();
		View view = getView(fileDirectory, layoutInflater);

		TextView textView = (TextView) view.findViewById(R.id.setting_file_name);
		textView.setText(strFileName);
		builder.setView(view);
		return builder.create();
	}
	
	private FileFilter getFileFilter(final String[] ext) {
		return new FileFilter() {
			@Override
			public boolean accept(File file) {
				// Folders always pass so the user can still navigate, and a null array accepts
				// every file.
				if (file.isDirectory() || ext == null) {
					return true;
				}
				for (String extension : ext) {
					// Only the file name is lowercased. With extension "xls", "Data.XLS" matches,
					// but the extension "XLS" would match nothing.
					if (file.getName().toLowerCase().endsWith("." + extension)) {
						return true;
					}
				}
				return false;
			}
		};
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		ListView	listView		= (ListView)adapterView;
		mSelectedPath			= ((FileInfoArrayAdapter.FileInfo) listView.getAdapter().getItem(position)).getFile();

		// A folder, including "..", is opened in place by swapping in a new adapter.
		if (mSelectedPath.isDirectory()) {
			TextView textView = (TextView) mViewGroup.findViewById(R.id.setting_file_path);
			textView.setText(mSelectedPath.getAbsolutePath());
			listView.setAdapter(new FileInfoArrayAdapter(mContext,getFileList(mSelectedPath)));
		} else {
			TextView filename = (TextView) mViewGroup.findViewById(R.id.setting_file_name);
			// The listener gets the file name field so it can fill it in.
			mOnFileSelectListener.onFileSelect(mSelectedPath, filename);
		}
	}

	/**
	 * Called for each file click, and the dialog itself does not close.
	 */
	public interface OnFileSelectListener {
			void onFileSelect(File file, TextView textView);
		}
}
