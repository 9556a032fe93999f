/*
 * Downloads a batch of image files in the background, each from a URL prefix plus its relative
 * name, into a save directory. Each file is first written with a .tmp suffix. If every download
 * succeeds, the files are renamed into place and the listener is told; the first failure stops the
 * batch and deletes the temporary files. A static lock, held as an open stream on a marker file,
 * makes lock() return false while a batch holds it, and onPostExecute releases it on both
 * outcomes.
 */
package com.sylarix.shellview;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;

public class DownloadImageFilesTask extends AsyncTask<String, Integer, Boolean> {
	interface DownloadProgressListener{
		void onDownloadComplete();
	};

	private static final String TMPEXT = ".tmp";
	/**
	 * Non-null exactly while a batch holds the lock; lock() checks only this field, so an existing
	 * marker file alone does not block.
	 */
	private static FileOutputStream smFileLock = null;
	
	private LinkedList<String>	downloadFiles = new LinkedList<String>();
	private String				saveDirectory;
	private DownloadProgressListener listener;
	private String				urlPrefix;

	DownloadImageFilesTask(String saveDirectory, String urlPrefix, DownloadProgressListener listener){
		this.listener = listener;
		this.saveDirectory = saveDirectory;
		this.urlPrefix = urlPrefix;
	}
	
	static boolean lock(String filesDir) {
		if (smFileLock != null) {
			return false;
		}

		// filesDir is joined without a separator, so it must already end with one.
		String fname = filesDir + "DWNLD_IMGS.LCK";
		new File(fname).getParentFile().mkdirs();

		File lock = new File(fname);
		try {
			smFileLock = new FileOutputStream(lock);
			Log.w("Shell", "img downloader task lock");
			return true;
		} catch (FileNotFoundException e) {
			Log.d("Shell", e.toString());
		}

		return false;
	}

	static void unlock() {
		if (smFileLock != null) {
			try {
				Log.w("Shell", "img downloader task unlock");
				smFileLock.close();
				smFileLock = null;
			} catch (IOException e) {
				Log.d("Shell", e.toString());
			}
		}
	}
	
	@Override
	protected Boolean doInBackground(String... urlStrings) {
		// One 4 KB buffer is reused for every file in the batch.
		byte[] buffer = new byte[4096];
		
		Log.d("Shell", "Downloading Images....");
		for (String filename : urlStrings) {
			try {
				// A name that resolves outside the save directory fails the whole batch through
				// the catch below.
				if (!isInsideSaveDirectory(filename)) {
					throw new IOException("Invalid image file name: " + filename);
				}
				// Recorded before the request, so a failure after the .tmp file is created still
				// leaves its name for cleanup.
				downloadFiles.add(filename);
				URL url = new URL(urlPrefix + filename);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				
	            int ret = 0;
	            urlConnection.setRequestMethod("GET");
	            urlConnection.connect();
				
				new File(saveDirectory + filename + TMPEXT).getParentFile().mkdirs();
	            File file = new File(saveDirectory + filename + TMPEXT);

	            //this will be used to write the downloaded data into the file we created
	            FileOutputStream output = new FileOutputStream(file);
	            
	            //get the inputstream using urlconnection
	            InputStream input = urlConnection.getInputStream();
	            // Copies up to 4096 bytes per chunk until read reports end of stream.
	            while ((ret = input.read(buffer)) > 0) {
	            	//now, write the data to fileoutputstream
	            	output.write(buffer, 0, ret);
	            }
	            
	            output.close();
	            input.close();
	            urlConnection.disconnect();
			} catch (Exception e) {
				Log.d("Shell", e.toString());
				// Returning at the first failure leaves later names unrecorded, so cleanup only
				// touches files already attempted.
				return false;
			}
		}
		return true;
	}

	/**
	 * Both paths are resolved canonically, so '..' segments are applied before comparing. The base
	 * is the save directory itself when it ends in a separator, otherwise its parent. For
	 * '/data/imgs/', 'a.png' gives '/data/imgs/a.png' and passes, while '../x.png' gives
	 * '/data/x.png' and fails.
	 */
	private boolean isInsideSaveDirectory(String filename) throws IOException {
		File base = new File(saveDirectory.length() == 0 ? "." : saveDirectory).getCanonicalFile();
		if (saveDirectory.length() != 0 && !saveDirectory.endsWith("/") && !saveDirectory.endsWith(File.separator)) {
			base = base.getParentFile();
		}
		// The parent is null when the save directory has no parent path.
		if (base == null) {
			return false;
		}
		String target = new File(saveDirectory + filename).getCanonicalPath();
		String basePath = base.getPath();
		// The trailing separator keeps a sibling such as '/data/imgs2' from matching the base
		// '/data/imgs'.
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return target.startsWith(basePath);
	}

	@Override
	protected void onPostExecute(Boolean status) {
		// notify to main thread that download successfully or not
		if (status) {
			// Renames happen only after every download succeeded, so a partial batch never
			// produces final file names.
			for (String filename : this.downloadFiles) {
				File file = new File(saveDirectory + filename + TMPEXT);
				file.renameTo(new File(saveDirectory + filename));
			}

			listener.onDownloadComplete();
		} else {
			// delete tmp files
			for (String filename : this.downloadFiles) {
				File file = new File(saveDirectory + filename + TMPEXT);
				file.delete();
			}
		}
		
		// Released on both paths so the next batch can take the lock.
		unlock();
	}
}
