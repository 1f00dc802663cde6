/*
 * Serves read-only files to other components by URI. openFile turns the URI path into a key and
 * rejects any key with a ".." segment. It then tries cached copies under the "minor", "major" and
 * "seed" prefixes through AssetCache, in that order. If none is found, it copies the bundled asset
 * into the seed cache and opens that copy. External storage must be mounted, and every other
 * ContentProvider operation throws UnsupportedOperationException.
 */
package com.melrania;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FPContentProvider extends ContentProvider {
    private static final String TAG = "FPContentProvider";

    /**
     * Lookup order for cached copies; the first prefix with a file wins. The loop is skipped when
     * Config.FORCE_USE_SEED_ASSETS is set.
     */
    private static final String[] updateVersions = new String[] {"minor","major","seed"};

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ParcelFileDescriptor parcelFd = null;
        File cacheFile = null;

        // Drops a leading underscore from each path segment that is followed by a slash. For
        // example, "/_hub/a.html" becomes "/hub/a.html", while "/hub/_a.html" is unchanged because
        // its last segment has no trailing slash.
        String key = uri.getPath().replaceAll("/_(.*?/)", "/$1");
        // Every key starting with this prefix maps to the single Android index page.
        if (key.startsWith("/hub/index__NAME__"))
            key = "/hub/index_android.html";

        // strip the unique suffix from the path
        int uniqueIndex = key.indexOf("_fp_UNIQUE_");
        // Everything from the marker on is cut away, so "/hub/a.png_fp_UNIQUE_7" becomes
        // "/hub/a.png".
        if (uniqueIndex != -1)
            key = key.substring(0,uniqueIndex);

        // Only whole segments are compared, so a name like "a..b" passes while "/hub/../x" is
        // rejected. The check runs before the key is joined to any cache prefix.
        if (hasParentSegment(key))
            throw new FileNotFoundException("Invalid path <" + key + ">");

        // startsWith accepts both MEDIA_MOUNTED ("mounted") and MEDIA_MOUNTED_READ_ONLY
        // ("mounted_ro").
        if (Environment.getExternalStorageState().startsWith(Environment.MEDIA_MOUNTED)) {
            if (Config.FORCE_USE_SEED_ASSETS == false) {
                for(int i=0; i<updateVersions.length; i++) {
                    cacheFile = AssetCache.loadCacheFile(updateVersions[i] + key);
                    if (cacheFile!=null) {
                        parcelFd = ParcelFileDescriptor.open(cacheFile, ParcelFileDescriptor.MODE_READ_ONLY);
                        break;
                    }
                }
            }
            // Fallback path: the bundled asset is copied to "seed"+key on each such call and then
            // opened. An IOException is rethrown as FileNotFoundException, the only checked
            // exception openFile may throw.
            if (parcelFd==null) {
                String cacheFilePath = "seed" + key;
                try {
                    AssetCache.cacheAssetFile(key, cacheFilePath);
                    cacheFile = AssetCache.loadCacheFile(cacheFilePath);
                    parcelFd = ParcelFileDescriptor.open(cacheFile, ParcelFileDescriptor.MODE_READ_ONLY);
                } catch (IOException e) {
                    throw new FileNotFoundException(e.getMessage());
                }
            }
        }
        else {
            throw new FileNotFoundException("Unable to access the external storage");
        }
        if (cacheFile!=null) {
            FPAPI.fpLog('d',TAG,"loaded cache file <" + cacheFile.getPath() + ">");
        }
        return parcelFd;
    }

    private static boolean hasParentSegment(String path) {
        // A key's leading slash yields an empty first segment, which never equals "..".
        for (String segment : path.split("/")) {
            if (segment.equals(".."))
                return true;
        }
        return false;
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up; returning true reports that the provider loaded.
        return true;
    }

    /**
     * @throws UnsupportedOperationException all methods except {@link #openFile(Uri, String)}
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    /**
     * @throws UnsupportedOperationException all methods except {@link #openFile(Uri, String)}
     */
    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    /**
     * @throws UnsupportedOperationException all methods except {@link #openFile(Uri, String)}
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    /**
     * @throws UnsupportedOperationException all methods except {@link #openFile(Uri, String)}
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    /**
     * @throws UnsupportedOperationException all methods except {@link #openFile(Uri, String)}
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

}
