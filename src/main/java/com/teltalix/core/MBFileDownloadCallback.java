package com.teltalix.core;

/**
 * Listener for download size, progress, completion and failure.
 */
public interface MBFileDownloadCallback {
	public void progress(int progress);
	public void start(int filesize);
	public void done(boolean success);
	public void error(Exception e);
}
