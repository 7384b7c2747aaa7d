/*
 * Lets the user browse folders on external storage and pick a file whose name ends with a
 * requested extension, then returns that file's absolute path to the caller. onCreate reads the
 * "ext" extra and opens the folder last saved under the "path" preference, or the external storage
 * root if none was saved. getFiles fills m_files, the list FileAdapter draws from. Tapping a
 * folder row switches rootpath, clears the list and lists the new folder. Tapping a file returns
 * its path under "fpath" with RESULT_OK and saves the current folder, so the next open starts
 * there; Back returns RESULT_CANCELED with an empty path.
 */
package com.rennolix.activities.open_save;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rennolix.R;

import java.io.File;
import java.util.ArrayList;

public class FileOpenActivity extends ListActivity {
	/**
	 * Same preference key and default preferences as FileSaveActivity, so both screens reopen in
	 * the same last-used folder.
	 */
	private static final String PATH_PREF = "path";
	private static final String FPATH = "fpath";
	private TextView dirview;
	private FileAdapter m_adapter = null;
	/**
	 * Shared with FileAdapter, so a clicked position indexes the same entry the row shows.
	 */
	private ArrayList<FileListNode> m_files = null;
	/**
	 * Folder currently listed; startpath is the storage root, where no ".." row is offered.
	 */
	private String rootpath;
	private String startpath;

	private String extension = "";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.file_open_activity);
		m_files = new ArrayList<FileListNode>();
		m_adapter = new FileAdapter(this,R.layout.file_list_row,m_files);

		Bundle extras = getIntent().getExtras();
		// Every name ends with the empty string, so an empty extension lets all files through the
		// filter.
		extension = extras.getString("ext");

		File path = Environment.getExternalStorageDirectory();
		startpath = path.getAbsolutePath();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// If the saved folder no longer exists, def.exists() fails in getFiles and the list stays
		// empty.
		rootpath = prefs.getString(PATH_PREF, startpath);

		dirview = (TextView)findViewById(R.id.textView_path);
		dirview.setText(rootpath);

		this.setListAdapter(m_adapter);
		getFiles();
	}

	/**
	 * Appends to m_files without clearing, so callers must clear first or entries double up. Any
	 * exception, such as listFiles returning null for an unreadable folder, ends the listing with
	 * whatever was added so far, and the adapter is told of it.
	 */
	private void getFiles()
	{
		try
		{
			File def = new File(rootpath);
			if (def.exists()) {
				// The check is plain string equality, so any folder other than the exact root gets
				// a ".." row that points to its parent.
				if (!rootpath.equals(startpath)) {
					FileListNode fn = new FileListNode();
					fn.name = "..";
					fn.fullPath =def.getParent();
					fn.isDir = true;
					m_files.add(fn);
				}

				File[] lf = def.listFiles();

				for (int i = 0; i < lf.length; i++)
				{
					FileListNode fn = new FileListNode();
					fn.name = lf[i].getName();
					fn.fullPath = lf[i].getAbsolutePath();
					fn.isDir = lf[i].isDirectory();
					// Folders are kept whatever their name so the user can still move into them.
					if (lf[i].isDirectory()) {
						m_files.add(fn);
					} else if (lf[i].getName().endsWith(extension) && !lf[i].getName().startsWith("bikelog")) {		// list only files with requested extension and exclude the recording log
						m_files.add(fn);
					}
				}
			}
			// The list is changed in place, so the adapter must be told before the rows redraw.
			m_adapter.notifyDataSetChanged();
		}
		catch (Exception e)
		{
			m_adapter.notifyDataSetChanged();
		}
	}


	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		FileListNode fn = m_files.get(position);

		if(fn.isDir) {
			rootpath = fn.fullPath;
			dirview = (TextView)findViewById(R.id.textView_path);
			dirview.setText(rootpath);

			// getFiles appends, so the old folder's rows must go first.
			m_files.clear();
			getFiles();

		} else {
			Intent intent = new Intent();
			intent.putExtra(FPATH, fn.fullPath);
			// The result must be set before finish() for the caller to receive it.
			setResult(RESULT_OK,intent);

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();
			// Stores the folder holding the chosen file, not the file itself.
			editor.putString(PATH_PREF, rootpath);
			editor.commit();
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// An empty path with RESULT_CANCELED tells the caller nothing was picked.
		intent.putExtra(FPATH, "");
		setResult(RESULT_CANCELED, intent);
		super.onBackPressed();
	}


	/**
	 * One list row; for the ".." row fullPath is the parent folder.
	 */
	class FileListNode {
		public String name;
		public String fullPath;
		public Boolean isDir;

	}
	/**
	 * Keeps the activity's own list, so getView always reads the current entries.
	 */
	private class FileAdapter extends ArrayAdapter<FileListNode>
	{
		private ArrayList<FileListNode> items;

		public FileAdapter(Context context, int textViewResourceId,
				ArrayList<FileListNode> files)
		{
			super(context, textViewResourceId, files);
			this.items = files;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			// Reuses a recycled row when the list gives one and inflates a new one only when there
			// is none.
			if (v == null)
			{
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.file_list_row, null);
			}
			FileListNode fn = items.get(position);
			TextView tt = (TextView) v.findViewById(R.id.toptext);
			tt.setText(fn.name);

			ImageView vv = (ImageView) v.findViewById(R.id.icon);
			// Folders get the folder icon and files get the app icon; the boxed Boolean is unboxed
			// for the comparison.
			if(fn.isDir==true)
				vv.setImageResource(R.drawable.dir);
			else
				vv.setImageResource(R.drawable.icon);
			return v;
		}
	}
}
