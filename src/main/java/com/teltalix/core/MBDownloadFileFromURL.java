package com.teltalix.core;

import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads the URL given to execute into a local file. start and progress are called on the
 * worker thread, done on the UI thread.
 */
public class MBDownloadFileFromURL extends AsyncTask<String, Void, Boolean> {

	private static final int BUFFER_SIZE = 8 * 1024;

	private final String mLocalPath;
	private final MBFileDownloadCallback mCallback;

	public MBDownloadFileFromURL(String localPath, MBFileDownloadCallback callback) {
		mLocalPath = localPath;
		mCallback = callback;
	}

	@Override
	protected Boolean doInBackground(String... urls) {
		InputStream input = null;
		OutputStream output = null;
		try {
			URLConnection connection = new URL(urls[0]).openConnection();
			connection.connect();
			// getContentLength() is -1 when the server sends no length.
			mCallback.start(connection.getContentLength());

			input = connection.getInputStream();
			output = new FileOutputStream(mLocalPath);
			byte[] buffer = new byte[BUFFER_SIZE];
			// Bytes written so far; progress gets the running total, e.g. 16384 after two full
			// reads.
			int total = 0;
			int count;
			while ((count = input.read(buffer)) != -1) {
				output.write(buffer, 0, count);
				total += count;
				mCallback.progress(total);
			}
			return true;
		} catch (Exception e) {
			mCallback.error(e);
			return false;
		} finally {
			// Output is closed first, flushing what was written.
			try {
				if (output != null) output.close();
				if (input != null) input.close();
			} catch (Exception e) {
				// ignore failures while closing the streams
			}
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// Called for success and failure alike, but not when the task is cancelled.
		mCallback.done(success);
	}
}
