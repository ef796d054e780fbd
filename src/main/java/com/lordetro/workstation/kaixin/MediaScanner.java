package com.lordetro.workstation.kaixin;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.io.File;

public class MediaScanner {
	private static final String TAG = "o";
	
	private MediaScannerConnection scanner = null;
	
	private ScanClient scanClient = null;
	
	private File pendingFile = null;
	
	private String pendingType = null;
	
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
			scanRecursively(pendingFile, pendingType);
		}
		
		@Override
		public void onScanCompleted(String path, Uri uri) {
			scanner.disconnect();
		}

		private void scanRecursively(File dir, String type) {
			Log.i(TAG, "scan " + dir.getAbsolutePath());
			
			if(dir.isFile()) {
				// A null MIME type lets the scanner infer the type from the file extension.
				scanner.scanFile(dir.getAbsolutePath(), null);
			} else {
				// listFiles returns null for unreadable or missing directories, so nothing is
				// scanned.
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
