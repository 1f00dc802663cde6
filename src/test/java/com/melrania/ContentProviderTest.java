package com.melrania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;

/** FPContentProvider serving the hub files to the layers. */
public class ContentProviderTest extends SdkTest {
    private String read(String path) throws Exception {
        // Reading through the content resolver sends the request to the provider registered for
        // com.melrania. The text is trimmed so trailing newlines do not matter.
        try (InputStream in = activity.getContentResolver().openInputStream(Uri.parse("content://com.melrania" + path))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    private static File write(String dir, String path, String text) throws Exception {
        File f = new File(dir + path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static String cache() {
        return FileUtils.getFpNonAssetsPath() + "Fingerprint.cache/";
    }

    @Test
    public void servesMinorThenMajorThenTheSeededAssetWithThePathRewrites() throws Exception {
        start("http://127.0.0.1:9");
        File minor = write(cache(), "minor/hub/version.txt", "2.1");
        File major = write(cache(), "major/hub/version.txt", "2.0");
        // With both copies present, minor's 2.1 wins. Once minor is deleted, major's 2.0 is served
        // even for a leading-underscore segment with a _fp_UNIQUE_ suffix.
        assertEquals("2.1", read("/hub/version.txt"));
        minor.delete();
        assertEquals("2.0", read("/_hub/version.txt_fp_UNIQUE_42"));
        major.delete();
        // With no cache copy, the packaged 1.0 is served and is also written to
        // seed/hub/version.txt.
        assertEquals("1.0", read("/hub/version.txt"));
        assertEquals("1.0", new String(Files.readAllBytes(new File(cache() + "seed/hub/version.txt").toPath()), StandardCharsets.UTF_8).trim());

        write(cache(), "minor/hub/index_android.html", "minor index");
        // The rewrites turn this request into hub/index_android.html, so the minor copy is
        // returned.
        assertEquals("minor index", read("/hub/index__NAME__alert.html_fp_UNIQUE_7"));
    }

    @Test
    public void refusesParentSegmentsEvenWhenARewriteMakesThem() throws Exception {
        start("http://127.0.0.1:9");
        write(cache(), "secret.txt", "secret");
        write(cache(), "minor/hub/version.txt", "2.1");
        // The first path has literal .. segments; the second gains one only from the
        // leading-underscore rewrite. Both must fail with FileNotFoundException even though
        // secret.txt exists.
        for (String path : new String[] {"/hub/../../secret.txt", "/_../secret.txt"}) {
            try {
                read(path);
                fail(path + " was served");
            } catch (FileNotFoundException expected) {
            }
        }
    }

    @Test
    public void forceSeedInFpConfigServesOnlyThePackagedAsset() throws Exception {
        FileUtils.init(Robolectric.buildActivity(GameActivity.class).get());
        // fp_config is written before start. With force_seed on, both cached versions are ignored
        // and the packaged 1.0 is returned.
        write(FileUtils.getFpStorageDir().getPath(), "/fp_config", "{\"force_seed\": true}");
        write(cache(), "minor/hub/version.txt", "2.1");
        write(cache(), "major/hub/version.txt", "2.0");
        start("http://127.0.0.1:9");
        assertEquals("1.0", read("/hub/version.txt"));
    }

    @Test
    public void deleteFpZipRemovesTheArchiveThatGetFpZipCaches() throws Exception {
        FileUtils.init(Robolectric.buildActivity(GameActivity.class).get());
        File cached = new File(FileUtils.getFpStorageDir(), "fp");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(cached))) {
            out.putNextEntry(new ZipEntry("hub/version.txt"));
        }
        // getFpZip opens the cached fp file as a one-entry zip. freeZipCache releases it before
        // deleteFpZip removes the file.
        assertEquals(1, FileUtils.getFpZip().size());
        FileUtils.freeZipCache();
        FileUtils.deleteFpZip();
        assertFalse(cached.exists());
    }
}
