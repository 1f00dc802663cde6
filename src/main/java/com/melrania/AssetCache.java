package com.melrania;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetCache {

	private static final String TAG               = "AssetCache";
	/**
	 * This is set once the lookup succeeds. A null location is not stored, so later calls try
	 * again.
	 */
	private static String cachePath               = null;

	private static String getCachePath() throws FileNotFoundException {
		
		if (cachePath != null) return cachePath;
		
		String nonAssetsLocation = FileUtils.getFpNonAssetsPath();
		if (nonAssetsLocation != null) {			
			// The folder name is appended directly, so nonAssetsLocation must end with a path
			// separator.
			cachePath = nonAssetsLocation + "Fingerprint.cache/";
			return cachePath;
		}

		throw new FileNotFoundException("Unable to get the non assets file location");
		
	}
	
	/**
	 * Load a file specifed by the path from cache. If found and loaded return the File object, otherwise return null.
	 * @param	filePath	the file path to load from cache
	 * @return	the file object if found in cache and successfully loaded, otherwise null.
	 */
	public static File loadCacheFile(String filePath) {
		
		// This returns null both when the file is absent and when the cache location cannot be
		// found.
		File file = null;
		
		try {

			file = new File(getCachePath() + filePath);			
			if (!file.exists()) {
				file = null;
			}
			
		} catch (FileNotFoundException e) {
			file = null;
		}
		
		return file;
		
	}

	/**
	 * Read the asset file at the given uriPath if found to the cache directory with the given cacheFilePath.
	 * @param	uriPath			The file asset path.
	 * @param	cacheFilePath	The file path to cache the file at. If the file already exists it will be replaced.
	 * @throws IOException 
	 */
	public static void cacheAssetFile(String uriPath, String cacheFilePath) throws IOException {

		FPAPI.fpLog('d', TAG, "caching asset <" + uriPath + "> at <" + cacheFilePath + ">");
		
		// Asset paths are relative to the asset root, so one leading slash is dropped. For
		// example, "/img/a.png" opens "fingerprint/img/a.png". An empty uriPath throws here.
		if (uriPath.charAt(0) == '/') {
			uriPath = uriPath.substring(1, uriPath.length());
		}

		try {

			byte[] readBufferComplete = null;

			InputStream assetFileStream = FPAPI.get().getActivity().getAssets().open("fingerprint/"+uriPath);

			readBufferComplete = new byte[assetFileStream.available()];
			assetFileStream.read(readBufferComplete);
			assetFileStream.close();

			File cacheFile = new File(getCachePath() + cacheFilePath);
			File dirFile = cacheFile.getParentFile();
			// Parent directories are created first so the output stream can open the path. An
			// existing file is overwritten.
			dirFile.mkdirs();

			FileOutputStream cacheFileStream = new FileOutputStream(cacheFile.getAbsolutePath());
			cacheFileStream.write(readBufferComplete);
			cacheFileStream.close();

		} catch (IOException e) {

			// a missing image-info.js is tolerated: write a placeholder file instead
			if (!cacheFilePath.contains("image-info.js")) {
				// Any other failure, including one while writing the cache file, is rethrown as a
				// new IOException that names only the asset path.
				throw new IOException("Unable to cache asset file <" + uriPath + ">");
			}

			FPAPI.fpLog('e', TAG, "MISSING image-info.js FILE, but allowing to run " + cacheFilePath);

			File cacheFile = new File(getCachePath() + cacheFilePath);
			File dirFile = cacheFile.getParentFile();
			dirFile.mkdirs();

			FileOutputStream cacheFileStream = new FileOutputStream(cacheFile.getAbsolutePath());
			// The placeholder is a single space byte, so the cached file exists and is not empty.
			byte[] placeholder = new byte[1];
			placeholder[0] = ' ';
			cacheFileStream.write(placeholder);
			cacheFileStream.close();
		}
	}
}
