/*
 * Lays out the app's external storage and serves a cached zip. Storage lives under a "fingerprint"
 * folder in the app-specific external files directory, with a "documents" subfolder for non-asset
 * files. The zip is the raw resource "fp", copied once to a file named fp and then opened as a
 * ZipFile kept in fpZip. init must run first, because every path lookup through getFpStorageDir
 * uses appContext, and it fails with a RuntimeException if storage is unmounted or the documents
 * folder cannot be made. freeZipCache closes the cached ZipFile and deleteFpZip removes its file;
 * the two are independent.
 */
package com.melrania;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

class FileUtils {	

	private static final String TAG = "FileUtils";
	
	private static Context appContext = null;
	private static ZipFile fpZip = null;
	
	static void init(Activity activity) {
		appContext = activity.getApplicationContext();
		if (!getExternalStorageState())					
			throw new RuntimeException("FileUtils init failed - unable " +
				"to access external storage");
		String fpNonAssetsPath = getFpNonAssetsPath();
		if (fpNonAssetsPath == null)
			throw new RuntimeException("FileUtils init failed - unable " +
				"to get Fingerprint non assets path");
		File fpNonAssetsDir = new File(fpNonAssetsPath);
		// mkdirs returns false when the folder already exists, so isDirectory separates that case
		// from a real failure.
		if (!fpNonAssetsDir.mkdirs() && !fpNonAssetsDir.isDirectory())
			throw new RuntimeException("FileUtils init failed - unable " +
				"to create Fingerprint non assets path folder");
	}

	public static void freeZipCache() {
		if (fpZip != null) {
			try {
				fpZip.close();
			} catch(IOException ignored) {}
		}
		// Cleared so that the next getFpZip reopens the file.
		fpZip = null;
	}

	/**
	 * Removes only the file; an open fpZip stays cached until freeZipCache runs.
	 */
	public static void deleteFpZip() {
		File fpStorageDir = getFpStorageDir();
		if (fpStorageDir == null) {
			FPAPI.fpLog('e', TAG, "Unable to delete zip, can't access " +
				"fingerprint storage dir");
			return;
		}
		File fpZipFile = new File(fpStorageDir.getAbsolutePath() + "/fp");
		if (fpZipFile.exists()) {
			FPAPI.fpLog('i', TAG, "Deleting cached Fingerprint zip");
			fpZipFile.delete();
		}
	}
	
	private static boolean getExternalStorageState() {
		// check if the external storage is available
		String state = Environment.getExternalStorageState();
		// startsWith also accepts MEDIA_MOUNTED_READ_ONLY, "mounted_ro", as available.
		if (!state.startsWith(Environment.MEDIA_MOUNTED)) {
			FPAPI.fpLog('e', TAG, "External storage is unavailable");
			return false;
		}
		return true;
	}
	
	static File getFpPublicStorageDir() {
		File fpPublicStorageDir = null;
		if (!getExternalStorageState()) {
			return fpPublicStorageDir;
		}
		fpPublicStorageDir = new File(Environment.getExternalStorageDirectory() + 
			"/.melrania");
		// The .nomedia marker is created only when the folder is newly made.
		if (fpPublicStorageDir.exists()) {
			return fpPublicStorageDir;
		}
		fpPublicStorageDir.mkdirs();
		File noMedia = new File(fpPublicStorageDir.getPath() + "/.nomedia");
		try {
			noMedia.createNewFile();
		} catch (IOException e) {
			FPAPI.fpLog('w', TAG, "Unable to create the nomedia file " +
				"for the public storage directory");
		}
		return fpPublicStorageDir;
	}
	
	static File getFpStorageDir() {
		File fpStorageDir = null;
		if (!getExternalStorageState()) {
			return fpStorageDir;
		}
		fpStorageDir = appContext.getExternalFilesDir(null);
		if (fpStorageDir == null) {
			FPAPI.fpLog('e', TAG, "unable to get the app specific external storage directory");
			return null;
		}
		// The leading slash still yields a child of the files directory; the folder is not created
		// here.
		fpStorageDir = new File(fpStorageDir, "/fingerprint");
		return fpStorageDir;
	}
	
	static String getFpNonAssetsPath() {
		File fpStorageDir = getFpStorageDir();
		if (fpStorageDir == null) {
			FPAPI.fpLog('e', TAG, "unable to get fingerprint non assets path");
			return null;
		}
		// Ends with a slash so that callers append a bare file name.
		return fpStorageDir.getAbsolutePath() + "/documents/";
	}
	
	static File getSDCardFileReferenceForNonAssetFile(String fileName) {
		String fpNonAssetsPath = getFpNonAssetsPath();
		if (fpNonAssetsPath == null) {
			FPAPI.fpLog('e', TAG, "unable to create non assets file <" + fileName + ">");
			return null;
		}
		return new File(fpNonAssetsPath + fileName);
	}
	
	static ZipFile getFpZip() {
		if (fpZip != null) {
			return fpZip;
		}
		File fpStorageDir = getFpStorageDir();
		if (fpStorageDir == null) {
			FPAPI.fpLog('e', TAG, "unable to get fingerprint non assets path");
			return null;
		}
		File fpZipFile = new File(fpStorageDir.getAbsolutePath() + "/fp");
		if (!fpZipFile.exists()) {
			// If no "fp" raw resource exists, getIdentifier gives 0 and openRawResource throws
			// Resources.NotFoundException.
			int fpZipId = appContext.getResources().getIdentifier("fp", "raw", appContext.getPackageName());
			InputStream fpZipStream = appContext.getResources().openRawResource(fpZipId);
			FileOutputStream cacheFileStream = null;
			try {
				// read whole fp zip in one IO call
				byte[] buffer = new byte[fpZipStream.available()];
				fpZipStream.read(buffer);
				fpZipStream.close();
				cacheFileStream =
					new FileOutputStream(fpZipFile.getAbsolutePath());
				cacheFileStream.write(buffer);
				cacheFileStream.close();
			} catch(IOException e) {
				FPAPI.fpLog('e', TAG, "IO error when copying zip file", e);
				try {
					if (cacheFileStream != null)
						cacheFileStream.close();
					fpZipStream.close();
				} catch(IOException ignored) {}
				// a partial copy would pass the exists check on the next call
				fpZipFile.delete();
			}
		}
		// After a failed copy the file is gone, so opening fails, is logged, and null is returned
		// while fpZip stays null for a retry.
		try {
			fpZip = new ZipFile(fpZipFile);
		} catch(ZipException e) {
			FPAPI.fpLog('e', TAG, "Zip error when creating zip object", e);
		} catch(IOException e) {
			FPAPI.fpLog('e', TAG, "IO error when creating zip object", e);
		}
		return fpZip;
	}
}
