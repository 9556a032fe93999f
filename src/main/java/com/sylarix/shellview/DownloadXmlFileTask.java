/*
 * Fetches one XML document in the background and computes an MD5 hex digest of the raw bytes read
 * from the connection. When the download worked, it hands the text and the digest to the listener
 * on the main thread. Like the image task, it uses a static lock stream on a marker file, released
 * in onPostExecute whatever the outcome.
 */
package com.sylarix.shellview;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;

public class DownloadXmlFileTask extends AsyncTask<String, String, String>{
	interface DownloadProgressListener{
		void onDownloadComplete(String updatedXml, String md5);
	}

	private static FileOutputStream smFileLock = null;

	private DownloadProgressListener 	listener;
	/**
	 * Written in doInBackground and read in onPostExecute; AsyncTask orders those two steps.
	 */
	private String						md5;

	// returns false if a download is already in progress
	static boolean lock(String filesDir){
		if (smFileLock != null){
			return false;
		}
		
		String fname = filesDir + "DWNLD_XML.LCK";
		new File(fname).getParentFile().mkdirs();
		
		File lock = new File(fname);
		try {
			smFileLock = new FileOutputStream(lock);
			Log.w("Shell", "xml downloader task lock");
			return true;
		} catch (FileNotFoundException e) {
			Log.d("Shell", e.toString());
		}

		return false;
	}

	static void unlock(){
		if (smFileLock != null){
			try {
				Log.w("Shell", "xml downloader task unlock");
				smFileLock.close();
				smFileLock = null;
				
			} catch (IOException e) {
				Log.d("Shell", e.toString());
			}
		}
	}
	
	DownloadXmlFileTask(DownloadProgressListener listener){
		this.listener = listener;
	}

	@Override
	protected String doInBackground(String... urlStrings) {
		try {
			// Only the first argument is used.
			final String urlString = urlStrings[0];
			Log.d("Shell", "Downloading XML: " + urlString);
			URL url = new URL(urlString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			try {
				InputStream in = urlConnection.getInputStream();
				
				MessageDigest md = MessageDigest.getInstance("MD5");
				DigestInputStream din = new DigestInputStream(in, md);
				BufferedReader reader = new BufferedReader(new InputStreamReader(din));
				StringBuilder out = new StringBuilder();
				String line;
				// Reading to end of stream matters because the digest covers only bytes pulled
				// through din. Each line is re-terminated with '\n', so the returned text can
				// differ from the hashed bytes where the source used '\r\n'.
				while ((line = reader.readLine()) != null) {
					out.append(line);
					out.append('\n');
				}

				byte[] md5hash = md.digest();
				StringBuffer md5Sb = new StringBuffer();
				// Each byte is masked to 0..255 and padded to two hex digits, so 0x0A gives '0a'
				// rather than 'a'. The 16-byte digest therefore always yields 32 characters.
				for (byte b : md5hash)
				{
					if ((b & 0xFF) <= 15){
						md5Sb.append("0" + Integer.toHexString(b & 0xFF));						
					} else {
						md5Sb.append(Integer.toHexString(b & 0xFF));
					}
				}
				md5 = md5Sb.toString();
				
				din.close();
				return out.toString();
			} finally {
				urlConnection.disconnect();
			}
		} catch (Exception e) {
			// Any failure, including an HTTP error status raised by getInputStream, yields null,
			// which onPostExecute treats as no update.
			return null;
		}
	}

	@Override
	protected void onPostExecute(String xmlData) {
		// notify to main thread that download successfully or not
		if (xmlData != null) {
			listener.onDownloadComplete(xmlData, md5);
		}

		unlock();
	}
}
