/*
 * Starts the SDK with three launch options and a loopback server address, then checks the result
 * from outside: the direct FPWebView children of the window's root, the URLs they loaded, the
 * values kept under the "app" state, and the third layer's page read back through the content
 * resolver.
 */
package com.melrania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends SdkTest {

    @Test
    public void startLoadsFourLayersAndStoresOptions() throws Exception {
        // The options mix a boolean, the string "0" and the string "TRUE"; the checks below expect
        // them stored as "true", "false" and "true".
        start("http://127.0.0.1:9", new JSONObject("{\"bLandscape\":true,\"bMultiplayer\":\"0\",\"bPracticeRound\":\"TRUE\"}"), null);

        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView().getRootView();
        List<FPWebView> layers = new ArrayList<>();
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof FPWebView) layers.add((FPWebView) child);
        }
        // the integration checks find nothing to report
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(4, layers.size());
        // Each expected URL ends in this suffix, e.g. index__NAME__, then the layer's name, then
        // .html_fp_UNIQUE_ followed by FPAPI.now.
        String unique = "_fp_UNIQUE_" + FPAPI.now;
        for (int i = 0; i < 4; i++) {
            assertEquals("content://com.melrania/hub/index__NAME__" + FPAPI.names[i] + ".html" + unique,
                    shadowOf(layers.get(i)).getLastLoadedUrl());
        }
        assertEquals("true", Storage.getState("app", "bLandscape"));
        assertEquals("false", Storage.getState("app", "bMultiplayer"));
        assertEquals("true", Storage.getState("app", "bPracticeRound"));
        // This option is not passed at start, yet it is stored as "false".
        assertEquals("false", Storage.getState("app", "bDelegateWorkerThread"));
        assertEquals("http://127.0.0.1:9", Storage.getState("app", "server"));

        InputStream in = activity.getContentResolver().openInputStream(
                Uri.parse(shadowOf(layers.get(2)).getLastLoadedUrl()));
        String page = new String(in.readAllBytes(), "UTF-8");
        in.close();
        assertTrue(page.contains(">Hub</div>"));
    }
}
