/*
 * Lists the stored route logs from RouteDatabase and offers Delete, Details and Export on each
 * row's context menu; a plain tap opens Details. Each action first reads the log's "filename"
 * column, which names a file in the app's private files folder. gpxFileName keeps that name while
 * a child screen is open, and is saved with the instance state, so onActivityResult can still use
 * it. When the detail screen asks for the map, the name is passed back to this screen's caller;
 * when FileSaveActivity returns a path, the file is copied there. The database is opened in
 * onCreate and closed in onDestroy.
 */
package com.rennolix.activities.route_logs;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.rennolix.R;
import com.rennolix.activities.log_detail.LogDetailActivity;
import com.rennolix.activities.open_save.FileSaveActivity;
import com.rennolix.database.FileCopier;
import com.rennolix.database.RouteDatabase;

import java.io.File;
import java.io.IOException;

public class RouteLogsActivity extends ListActivity
{
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	private static final int SHOW_DETAILS = 0;
	public static final String GPX_FILE_NAME = "gpxFileName";
	private static final int EXPORT_RESULT = 1;

	
	/**
	 * Context menu item ids matched in onContextItemSelected.
	 */
	private static final int DELETE_ID = 2;
	private static final int DETAILS_ID = 3;
	private static final int EXPORT_ID = 4;

	private RouteDatabase mDbHelper;
	private Long mRowId = null;
	/**
	 * Set before a child screen starts and read when its result arrives.
	 */
	private String gpxFileName;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		case(SHOW_DETAILS): {
			if (resultCode == RESULT_OK) {
				int showOnMap = data.getExtras().getInt(LogDetailActivity.COMMAND);
				// the detail screen asks to show the log on the map
				if (showOnMap == LogDetailActivity.VIEW_ON_MAP) {
 					// Reuses the returned intent, adds the file name and hands it on as this
 					// screen's own result, so its caller can draw the route.
 					data.putExtra(GPX_FILE_NAME, gpxFileName);
					setResult(RESULT_OK, data);
					finish();
				}
			}
			break;
		}
		
		case(EXPORT_RESULT): {
			if (resultCode == RESULT_OK) {
				String fileNameOut = data.getExtras().getString(FileSaveActivity.FPATH);
				// The source is the log file in private storage and the target is the path the
				// user picked.
				File fileIn = new File(getFilesDir(), gpxFileName);
				File fileOut = new File(fileNameOut);
				try {
					FileCopier.copyFile(fileIn, fileOut);
				} catch (IOException ex) {
					ex.printStackTrace();
					// the user learns that the export failed
					Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.routeloglist);
		// Restores the file name so a result that arrives after this screen was recreated still
		// finds its file.
		if (savedInstanceState != null) {
			mRowId = (Long)savedInstanceState.getSerializable("_id");
			gpxFileName = (String)savedInstanceState.getSerializable("filename");
		}

		mDbHelper = new RouteDatabase(this);
		// Must be open before fillData queries it.
		mDbHelper.open();
		fillData();
		registerForContextMenu(getListView());
	}

	private void fillData()
	{
		Cursor RouteLogCursor = mDbHelper.routeLogTable.fetchAllRouteLogs();
		startManagingCursor(RouteLogCursor);

		// Maps the datetime column to text1 and the length column to the length view of each row.
		String[] from = new String[] { "datetime", "length" };
		int[] to = new int[] { R.id.text1, R.id.length };

		RouteLogsCursorAdapter logs = new RouteLogsCursorAdapter(this, R.layout.routelogs_list_row, RouteLogCursor, from, to);
		setListAdapter(logs);
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, DELETE_ID, 0, R.string.menu_delete);
		menu.add(0, DETAILS_ID, 0, R.string.menu_details);
		menu.add(0, EXPORT_ID, 0, R.string.menu_export);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		// info.id is the row's database id, as supplied by the cursor adapter.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch(item.getItemId()) {
		case DELETE_ID:
			deleteRouteLog(info.id);
			result = true;
			break;
		case DETAILS_ID:
			showRouteLogDetails(info.id);
			result = true;
			break;
		case EXPORT_ID:
			exportRouteLog(info.id);
			result = true;
			break;
		default:
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	private void exportRouteLog(long id) {
		Cursor note = mDbHelper.routeLogTable.fetchRouteLog(id);
		startManagingCursor(note);
        gpxFileName = note.getString(
                note.getColumnIndexOrThrow("filename"));         
		Intent i = new Intent(this, FileSaveActivity.class);
		i.putExtra("filename", gpxFileName);
	    startActivityForResult(i, EXPORT_RESULT);		
	}

	private void showRouteLogDetails(long id) {
		Cursor note = mDbHelper.routeLogTable.fetchRouteLog(id);
		startManagingCursor(note);
        gpxFileName = note.getString(
                note.getColumnIndexOrThrow("filename"));         
		Intent i = new Intent(this, LogDetailActivity.class);
		// Only the row id is passed; the detail screen loads the log itself.
		i.putExtra("_id", id);
		startActivityForResult(i, SHOW_DETAILS);	
	}

	private void deleteRouteLog(long id) {
		String fileName;
		Cursor note = mDbHelper.routeLogTable.fetchRouteLog(id);
		startManagingCursor(note);
		fileName = note.getString(
				note.getColumnIndexOrThrow("filename"));
		File file = new File(getFilesDir(), fileName);
		// Removes the file, then the database row, then requeries so the list drops the entry.
		file.delete();
		mDbHelper.routeLogTable.deleteRouteLog(id);
		fillData();		
	}


	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		// A plain tap does the same as Details.
		showRouteLogDetails(id);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable("_id", mRowId);
		outState.putSerializable("filename", gpxFileName);
	}

	@Override
	protected void onDestroy()
	{
		// Closes the database opened in onCreate before the activity goes away.
		mDbHelper.close();
		super.onDestroy();
	}
}
