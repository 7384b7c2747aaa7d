/*
 * Lets the user pick a folder and type a file name, then returns the combined path for saving. The
 * file name field is filled from the "filename" extra. The starting folder comes from the "path"
 * preference, shared with FileOpenActivity, and falls back to the external storage root. getFiles
 * lists only subfolders of rootpath into m_files, which FileAdapter draws; tapping one moves into
 * it. The Save button returns rootpath joined with the typed name under FPATH with RESULT_OK, and
 * stores rootpath so the next visit starts there.
 */
package com.rennolix.activities.open_save;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rennolix.R;

import java.io.File;
import java.util.ArrayList;

public class FileSaveActivity extends ListActivity {
	/**
	 * Public so callers can read the chosen path from the result, as RouteLogsActivity does.
	 */
	public static final String FPATH = "fpath";
	private static final String PATH_PREF = "path";
	private FileAdapter m_adapter = null;
	private TextView dirview;
	private EditText edit;
	private ArrayList<FileListNode> m_files = null;
	private String rootpath;
	private String startpath;

	private String fileName = "";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.file_save_activity);
		m_files = new ArrayList<FileListNode>();
		m_adapter = new FileAdapter(this,R.layout.file_list_row, m_files);

		Bundle extras = getIntent().getExtras();
		// Becomes the default text of the name field, which the user may edit before saving.
		fileName = extras.getString("filename");
		File path = Environment.getExternalStorageDirectory();
		startpath = path.getAbsolutePath();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		rootpath = prefs.getString(PATH_PREF, startpath);


		edit = (EditText) findViewById(R.id.edit_filename);
		dirview = (TextView) findViewById(R.id.textView_dir);
		dirview.setText(rootpath);

		Button button = (Button) findViewById(R.id.button_save);

		// rootpath and the text are read when the button is clicked, so the result reflects the
		// folder browsed to and any edits made after onCreate.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Editable name = edit.getText();
				Intent intent = new Intent();
				intent.putExtra(FPATH, rootpath + "//" + name.toString());
				setResult(RESULT_OK,intent);

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FileSaveActivity.this);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(PATH_PREF, rootpath);
				// commit writes the folder synchronously before finish closes the screen.
				editor.commit();

				finish();
			}
		});

		edit.setText(fileName);

		this.setListAdapter(m_adapter);
		getFiles();
	}

	/**
	 * Appends to m_files, so callers must clear it first. An exception stops the listing, keeping
	 * the entries added so far, and the adapter is told of it.
	 */
	private void getFiles()
	{
		try
		{
			File def = new File(rootpath);
			if (def.exists()) {

				// A ".." row is added in any folder whose path string differs from the storage
				// root.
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

					// Only folders are listed, since files are not save targets here.
					if (lf[i].isDirectory()){
						m_files.add(fn);
					}
				}
			}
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

		// Every row in this list is a folder, including "..", so each tap navigates.
		if(fn.isDir) {
			rootpath = fn.fullPath;
			dirview.setText(rootpath);

			// Cleared first because getFiles appends.
			m_files.clear();
			getFiles();
		}

	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// With RESULT_CANCELED the caller ignores the path.
		intent.putExtra(PATH_PREF, "");
		setResult(RESULT_CANCELED, intent);
		super.onBackPressed();
	}


	/**
	 * One list row; for ".." fullPath is the parent folder.
	 */
	class FileListNode {
		public String name;
		public String fullPath;
		public Boolean isDir;
	}

	/**
	 * Draws from the same list the activity fills, so rows match m_files positions.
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
			// Inflates a row only when no recycled one is given.
			if (v == null)
			{
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.file_list_row, null);
			}
			FileListNode fn = items.get(position);
			TextView tt = (TextView) v.findViewById(R.id.toptext);
			tt.setText(fn.name);

			ImageView vv = (ImageView) v.findViewById(R.id.icon);
			// Folder rows get the folder icon.
			if(fn.isDir==true)
				vv.setImageResource(R.drawable.dir);
			else
				vv.setImageResource(R.drawable.icon);
			return v;
		}
	}
}
