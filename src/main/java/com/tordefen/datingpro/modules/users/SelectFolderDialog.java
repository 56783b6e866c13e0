/*
 * Shows a folder browser that starts at the external storage path and, on OK, downloads a URL into
 * the browsed folder under a given file name. If that path is null, no dialog is built; the file
 * goes straight to the app's private "media" directory. Browsing changes currentPath and refreshes
 * the shared files list in place. DownloadFileTask reads currentPath when it runs, shows a
 * progress dialog while copying, then dismisses the dialogs and toasts the result message.
 */
package com.tordefen.datingpro.modules.users;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.tordefen.application.Base;
import com.tordefen.application.models.Notifications;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SelectFolderDialog extends AlertDialog.Builder {

	/**
	 * Set only when the browser is shown. It stays null on the direct-download path, which
	 * onPostExecute checks for.
	 */
	private AlertDialog dialog;
	/**
	 * The FileAdapter is built over this same list, so RebuildFiles clears and refills it rather
	 * than replacing it, then notifies the adapter.
	 */
	private List<File> files = new ArrayList<File>();
	private ProgressDialog progressDialog;
	private String currentPath;
	private Context mContext;

	public SelectFolderDialog(Context context, String url, String name) {
		super(context);
		currentPath = Environment.getExternalStorageDirectory().getPath();
		mContext = context;
		progressDialog = new ProgressDialog(mContext);
		// No usable external storage path, so the file goes to the private "media" directory, and
		// the constructor returns before any dialog is built.
		if (currentPath == null) {
			ContextWrapper cw = new ContextWrapper(context);
			this.currentPath = cw.getDir("media", Context.MODE_PRIVATE).getPath();

			final String d_name = name;
			final String d_url = url;

			new DownloadFileTask(d_url, d_name).execute("");
			return;
		}
		this.setTitle("Select folder");
		files.addAll(getFiles(currentPath));
		final ListView list = createListView(context);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		final TextView tv = new TextView(context);

		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		tv.setPadding(30, 30, 30, 20);
		tv.setText("...back");
		layout.addView(tv);
		layout.addView(list);

		final String d_name = name;
		final String d_url = url;

		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// At the filesystem root getParentFile returns null, so the click does nothing.
				File parent = new File(currentPath).getParentFile();
				if (parent != null) {
					currentPath = parent.getPath();
					RebuildFiles((FileAdapter) list.getAdapter());
				}
			}
		});

		list.setAdapter(new FileAdapter(context, files));
		this.setView(layout).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The target folder is whatever currentPath holds when OK is pressed.
				new DownloadFileTask(d_url, d_name).execute("");
			}
		});
		dialog = this.show();
	}

	private void RebuildFiles(ArrayAdapter<File> adapter) {
		files.clear();
		files.addAll(getFiles(currentPath));
		adapter.notifyDataSetChanged();
	}

	private ListView createListView(Context context) {
		final ListView result = new ListView(context);
		result.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FileAdapter adapter = (FileAdapter) parent.getAdapter();
				File temp = adapter.getItem(position);
				// Tapping a directory descends into it and rebuilds the list.
				if (temp.isDirectory()) {
					currentPath = temp.getPath();
					RebuildFiles(adapter);
				} else if (temp.isFile()) {
				}
			}
		});
		return result;
	}

	// Lists the folder's entries, directories first, then by path
	private List<File> getFiles(String file_path) {
		File[] entries = new File(file_path).listFiles();
		if (entries == null) {
			// unreadable folder
			return new ArrayList<File>();
		}
		List<File> filesList = Arrays.asList(entries);
		Collections.sort(filesList, new Comparator<File>() {
			@Override
			public int compare(File arg0, File arg1) {
				// Directories sort before files. Entries of the same kind are ordered by their
				// full path string, so "/s/B" sorts before "/s/a".
				if (arg0.isDirectory() && arg1.isFile()) {
					return -1;
				} else if (arg0.isFile() && arg1.isDirectory()) {
					return 1;
				} else {
					return arg0.getPath().compareTo(arg1.getPath());
				}
			}
		});
		return filesList;
	}

	private static boolean isInsideFolder(File folder, File file) throws IOException {
		// Both paths are made canonical, which resolves ".." and symbolic links. The trailing
		// separator stops a sibling such as "/x/media2/f" from matching the folder "/x/media".
		String folderPath = folder.getCanonicalPath();
		if (!folderPath.endsWith(File.separator)) {
			folderPath += File.separator;
		}
		return file.getCanonicalPath().startsWith(folderPath);
	}

	/**
	 * The progress dialog is shared and created once in the constructor, so repeated downloads
	 * show and dismiss the same dialog.
	 */
	public void showProgress(Boolean show) {
		if (show) {
			progressDialog.setMessage("Downloading");
			progressDialog.show();
		} else {
			progressDialog.dismiss();
		}
	}

	private class DownloadFileTask extends AsyncTask<String, Void, String> {

		String fileUrl;
		String fileName;

		public DownloadFileTask(String fileUrl, String fileName) {
			this.fileName = fileName;
			this.fileUrl = fileUrl;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(true);
		}

		@Override
		protected String doInBackground(String... message) {
			File folder = null;

			try {

				folder = new File(currentPath);
				if (!folder.exists()) {
					// The target folder is created when missing, for example the private "media"
					// directory on first use.
					folder.mkdirs();
				}

				URL u = new URL(fileUrl);

				File file = new File(folder, fileName);
				// The name is checked before any connection opens. For example, "../f" resolves
				// outside the folder and is rejected with an IOException.
				if (!isInsideFolder(folder, file)) {
					throw new IOException("Invalid file name: " + fileName);
				}

				// The connection is wrapped by Firebase Performance instrumentation before the
				// body is read.
				URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(u.openConnection());

				InputStream stream = connection.getInputStream();

				BufferedInputStream inStream = new BufferedInputStream(stream);
				// The body is copied to the file a block at a time, and both streams are closed
				// either way. A failed read removes the partial file.
				FileOutputStream outStream = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					int current = 0;
					while ((current = inStream.read(buffer)) != -1) {
						outStream.write(buffer, 0, current);
					}
					outStream.flush();
				} catch (IOException e) {
					file.delete();
					throw e;
				} finally {
					outStream.close();
					inStream.close();
				}

				return "File has been successfully saved to " + currentPath;

			} catch (IOException e) {
				// Any IOException, including the rejected name or a failed connection, is reported
				// through Base.reportCrash, and the task then returns "Unknown error".
				Base.reportCrash(e);
			}

			return "Unknown error";
		}

		@Override
		protected void onPostExecute(String message) {

			Log.d("postexecute", "message = " + message);
			// The browser dialog exists only when the folder picker was shown.
			if (dialog != null) {
				dialog.dismiss();
			}

			showProgress(false);

			Notifications.getInstance().toast(message);
		}
	}

}
