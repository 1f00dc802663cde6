/*
 * Manages two full-screen overlays on the activity's root view: a dimmed busy screen with a
 * spinner and a label, and a partner splash image. Callers push and pop labels with
 * showSendingScreen, which attaches the busy screen on the first label and detaches it when the
 * last is popped. refreshVisibility shows it only when a label is shown or web views are starting,
 * the API allows it, and no splash is present. create must run first, since refreshVisibility,
 * reset and showSendingScreen use gSendingScreen without a null check.
 */
package com.melrania;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.LinkedList;

public class SendingScreen {
    private static final String TAG = "SendingScreen";
    private static ViewGroup gNativeSplash;
    private static ViewGroup gSendingScreen;
    private static boolean gSendingScreenAdded = false;
    /**
     * Labels from nested show calls, with the last one displayed: show Saving then show Loading
     * displays Loading, and one hide brings back Saving.
     */
    private static LinkedList<String> gSendingScreenLabelStack = new LinkedList<>();
    static boolean gbSendingScreenVisible = false;
    static boolean gbStartingWebViews = false;

    static void create() {
        gbSendingScreenVisible = false;
        Activity activity = FPAPI.get().getActivity();
        gSendingScreen = new RelativeLayout(activity);
        gSendingScreen.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
        progressBar.setPadding(10, 10, 10, 10);
        // The fixed id lets the label be placed below the spinner; the label is added second, so
        // it is child 1, which showSendingScreen and reset read.
        progressBar.setId(999);
        RelativeLayout.LayoutParams progressLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progressLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        TextView textView = new TextView(activity);
        textView.setText("Sending...");
        RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        textLayoutParams.addRule(RelativeLayout.BELOW, 999);
        gSendingScreen.addView(progressBar, progressLayoutParams);
        gSendingScreen.addView(textView, textLayoutParams);
        // Swallow taps so they don't reach the views underneath
        gSendingScreen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            }
        });
    }

    public static void bringToFront() {
        if (gSendingScreen != null) {
            gSendingScreen.bringToFront();
        }

    }

    /**
     * A present splash hides the busy screen and is raised instead; otherwise the busy screen is
     * raised whenever it is shown, so it stays above views added after it.
     */
    public static void refreshVisibility() {
        boolean bCanBeVisible = FPAPI.get().canBeVisible();
        if (gNativeSplash != null) {
            bCanBeVisible = false;
            gNativeSplash.bringToFront();
        }

        boolean bShow = (gbSendingScreenVisible || gbStartingWebViews) && bCanBeVisible;
        int visibility = bShow ? View.VISIBLE : View.INVISIBLE;
        gSendingScreen.setVisibility(visibility);
        if (bShow) {
            gSendingScreen.bringToFront();
        }
    }

    /**
     * Every hide must follow a matching show, because removeLast on an empty LinkedList throws; a
     * hide removes the last label whatever action it passes.
     */
    public static void showSendingScreen(Boolean bShow, String action) {
        if (bShow) {
            gSendingScreenLabelStack.add(action);
        } else {
            gSendingScreenLabelStack.removeLast();
        }

        String label = null;
        if (gSendingScreenLabelStack.size() > 0) {
            label = gSendingScreenLabelStack.getLast();
        }
        gbSendingScreenVisible = label != null;
        ViewGroup parent = (ViewGroup) FPAPI.get().getActivity().getWindow().getDecorView().getRootView();
        if (label == null) {
            if (gSendingScreenAdded) {
                gSendingScreenAdded = false;
                parent.removeView(gSendingScreen);
            }
        } else {
            TextView tv = (TextView) gSendingScreen.getChildAt(1);
            tv.setText(label);
            if (!gSendingScreenAdded) {
                // Half-transparent black, dimming the content underneath.
                gSendingScreen.setBackgroundColor(0x80000000);
                gSendingScreenAdded = true;
                parent.addView(gSendingScreen);
            }
        }
        refreshVisibility();
    }

    /**
     * Drops all labels and blanks the text but leaves the view attached and gSendingScreenAdded
     * set, so a later show does not add it again; it stays visible while web views are starting.
     */
    public static void reset() {
        gSendingScreenLabelStack.clear();
        gbSendingScreenVisible = false;
        refreshVisibility();
        TextView tv = (TextView) gSendingScreen.getChildAt(1);
        tv.setText("");
    }

    /**
     * The API delegate, when one is set, is told before the flag changes and visibility is
     * recomputed.
     */
    static void setStartingWebViews(boolean bStarting) {
        APIDelegateBridge delegate = FPAPI.get().getAPIDelegate();
        if (delegate != null) {
            delegate.onLoading(bStarting);
        }

        gbStartingWebViews = bStarting;
        refreshVisibility();
    }

    /**
     * Only the two known partners have images; any other partner logs an error and leaves no
     * splash. If the image lookup throws, the stack trace is printed and the white splash is still
     * added without an image.
     */
    static void showNativeSplash(String partner) {
        Activity activity = FPAPI.get().getActivity();
        ViewGroup parent = (ViewGroup) activity.getWindow().getDecorView().getRootView();
        gNativeSplash = new LinearLayout(activity);
        ((LinearLayout) gNativeSplash).setOrientation(LinearLayout.HORIZONTAL);
        gNativeSplash.setBackgroundColor(Color.WHITE);
        gNativeSplash.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        try {
            ImageView imageView = new ImageView(activity);
            String imageName = null;
            if (partner.compareTo(Constants.PARTNER_ASTRO) == 0) {
                imageName = Constants.SPLASH_SCREEN_ASTRO;
            } else {
                if (partner.compareTo(Constants.PARTNER_SYLVAN) != 0) {
                    FPAPI.fpLog('e', TAG, "This partner is missing splash screen code:" + partner, new Exception());
                    gNativeSplash = null;
                    return;
                }

                imageName = Constants.SPLASH_SCREEN_SYLVAN;
            }
            int imageId = activity.getResources().getIdentifier(imageName, "drawable", activity.getPackageName());
            Drawable drawable = activity.getResources().getDrawable(imageId);
            imageView.setImageDrawable(drawable);
            LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            imageLayoutParams.gravity = Gravity.CENTER;
            gNativeSplash.addView(imageView, imageLayoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }

        parent.addView(gNativeSplash);
    }

    static void hideNativeSplash() {
        Activity activity = FPAPI.get().getActivity();
        ViewGroup parent = (ViewGroup) activity.getWindow().getDecorView().getRootView();
        // The busy screen's visibility is not recomputed here; it changes at the next
        // refreshVisibility call.
        parent.removeView(gNativeSplash);
        gNativeSplash = null;
    }
}
