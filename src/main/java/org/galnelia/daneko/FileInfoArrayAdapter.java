/*
 * Shows a list of files and folders, one row per entry, with each row's text set to the entry's
 * display name. Folders get an icon, and the ".." entry gets a different one from other folders.
 * FileInfo pairs a display name with a File and sorts folders before files, then by file name
 * ignoring case.
 */
package org.galnelia.daneko;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.List;

public class FileInfoArrayAdapter extends ArrayAdapter<FileInfoArrayAdapter.FileInfo> {
	
	/**
	 * Holds the same list passed to the superclass, so getItem reads from it directly.
	 */
	private List<FileInfo>	mFileInfo;
	
	public FileInfoArrayAdapter(Context context,  List<FileInfo> fileInfo) {
		// The resource id is -1 because getView inflates its own row layout.
		super(context, -1, fileInfo);
		mFileInfo	= fileInfo;
	}

	@Override
	public FileInfo getItem(int position) {
		return mFileInfo.get(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, so a new one is inflated only when there is none.
        if ( convertView == null ) {
            LayoutInflater inflater 
		        = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.file_dialog_list, null);
        }
        
        FileInfo fileinfo		= getItem(position);
        
        TextView text				= (TextView)convertView.findViewById(R.id.setting_file_list_path);
        if (fileinfo.getFile().isDirectory() ) {
        	String strDirPath		= fileinfo.getName();
			text.setText(strDirPath);
			// Picks the revert icon only for the entry named ".." and the archive icon for other
			// folders.
			text.setCompoundDrawablesWithIntrinsicBounds(
					((strDirPath.equals("..")) ? R.drawable.ic_menu_revert : R.drawable.ic_menu_archive), 0, 0, 0);
        } else {
        	text.setText(fileinfo.getName());				
			// Clears any icon left from a recycled folder row.
			text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
		return convertView;
	}
	
	public static class FileInfo implements Comparable<FileInfo> {
		private String		m_strName		= null;
		private File		m_file			= null;
		
		public FileInfo(String strName, File file) {
			m_strName			= strName;
			m_file					= file;
		}
		
		public String getName() {
			return m_strName;
		}
		
		public File getFile() {
			return m_file;
		}

		@Override
		public int compareTo(FileInfo another) {
			// The order uses the File's own name, not the display name. For example, folder "b"
			// against file "A" gives -1, and files "b.xls" and "A.xls" compare "b.xls" with
			// "a.xls", so the result is positive.
			return (m_file.isDirectory() && !another.getFile().isDirectory())	? -1 
					: ((!m_file.isDirectory() && another.getFile().isDirectory())) ? 1 
							: m_file.getName().toLowerCase().compareTo(another.getFile().getName().toLowerCase());
		}
	}
}
