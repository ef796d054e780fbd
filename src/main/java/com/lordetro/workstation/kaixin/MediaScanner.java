package com.lordetro.workstation.kaixin;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaScanner {
	private static final String TAG = "MediaScanner";
	
	private MediaScannerConnection scanner = null;
	
	private ScanClient scanClient = null;
	
	private File pendingFile = null;
	
	private String pendingType = null;
	
	/**
	 * Scans not yet completed, plus one while the folder is still being walked.
	 */
	private final AtomicInteger pendingScans = new AtomicInteger();
	
	/**
	 * The connection is created here but only opened by startScan.
	 */
	public MediaScanner(Context context) {
		this.scanClient = new ScanClient();
		
		if(this.scanner == null) {
			this.scanner = new MediaScannerConnection(context, scanClient);
		}
	}
	
	class ScanClient implements MediaScannerConnection.MediaScannerConnectionClient {
		@Override
		public void onMediaScannerConnected() {
			if(pendingFile == null) {
				return;
			}
			
			// Scanning can only begin once the scanner service is connected.
			pendingScans.set(1);
			scanRecursively(pendingFile, pendingType);
			onScanCompleted(null, null);
		}
		
		/**
		 * The connection is closed after the last file, or at once when there was none to scan.
		 */
		@Override
		public void onScanCompleted(String path, Uri uri) {
			if(pendingScans.decrementAndGet() == 0) {
				scanner.disconnect();
			}
		}

		private void scanRecursively(File dir, String type) {
			Log.i(TAG, "scan " + dir.getAbsolutePath());
			
			if(dir.isFile()) {
				// A null MIME type lets the scanner infer the type from the file extension.
				pendingScans.incrementAndGet();
				scanner.scanFile(dir.getAbsolutePath(), null);
			} else {
				// listFiles returns null for unreadable or missing directories, so nothing is
				// scanned and the walk's own count closes the connection.
				if(dir.listFiles() == null) {
					return;
				}
				
				File[] files = dir.listFiles();
				
				for(File child : files) {
					scanRecursively(child, type);
				}
			}
		}
	}
	
	/**
	 * Stores the target first, because the connection callback reads it.
	 */
	public void startScan(File file, String type){
		this.pendingFile = file;
		this.pendingType = type;
		this.scanner.connect();
	}
}
