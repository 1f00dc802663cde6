package com.melrania;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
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
    private static LinkedList<String> gSendingScreenLabelStack = new LinkedList<>();
    static boolean gbSendingScreenVisible = false;
    static boolean gbStartingWebViews = false;

    static void create() {
        gbSendingScreenVisible = false;
        Activity activity = FPAPI.get().getActivity();
        gSendingScreen = new RelativeLayout(activity);
        gSendingScreen.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
        ProgressBar progressBar = new ProgressBar(activity, null, 16842873);
        progressBar.setPadding(10, 10, 10, 10);
        progressBar.setId(999);
        RelativeLayout.LayoutParams progressLayoutParams = new RelativeLayout.LayoutParams(-2, -2);
        progressLayoutParams.addRule(13);
        TextView textView = new TextView(activity);
        textView.setText("Sending...");
        RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(-2, -2);
        textLayoutParams.addRule(13);
        textLayoutParams.addRule(3, 999);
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
                gSendingScreen.setBackgroundColor(-2147483648);
                gSendingScreenAdded = true;
                parent.addView(gSendingScreen);
            }
        }
        refreshVisibility();
    }

    public static void reset() {
        gSendingScreenLabelStack.clear();
        gbSendingScreenVisible = false;
        refreshVisibility();
        TextView tv = (TextView) gSendingScreen.getChildAt(1);
        tv.setText("");
    }

    static void setStartingWebViews(boolean bStarting) {
        APIDelegateBridge delegate = FPAPI.get().getAPIDelegate();
        if (delegate != null) {
            delegate.onLoading(bStarting);
        }

        gbStartingWebViews = bStarting;
        refreshVisibility();
    }

    static void showNativeSplash(String partner) {
        Activity activity = FPAPI.get().getActivity();
        ViewGroup parent = (ViewGroup) activity.getWindow().getDecorView().getRootView();
        gNativeSplash = new LinearLayout(activity);
        ((LinearLayout) gNativeSplash).setOrientation(LinearLayout.HORIZONTAL);
        gNativeSplash.setBackgroundColor(-1);
        gNativeSplash.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));

        try {
            ImageView imageView = new ImageView(activity);
            String imageName = null;
            if (partner.compareTo("astro") == 0) {
                imageName = "spash_astro";
            } else {
                if (partner.compareTo("sylvan") != 0) {
                    FPAPI.fpLog('e', TAG, "This partner is missing splash screen code:" + partner, new Exception());
                    gNativeSplash = null;
                    return;
                }

                imageName = "splash_sylvan";
            }
            Drawable drawable = null;
            int imageId = activity.getResources().getIdentifier(imageName, "drawable", activity.getPackageName());
            drawable = activity.getResources().getDrawable(imageId);
            imageView.setImageDrawable(drawable);
            LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(-1, -1);
            imageLayoutParams.gravity = 17;
            gNativeSplash.addView(imageView, imageLayoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }

        parent.addView(gNativeSplash);
    }

    static void hideNativeSplash() {
        Activity activity = FPAPI.get().getActivity();
        ViewGroup parent = (ViewGroup) activity.getWindow().getDecorView().getRootView();
        parent.removeView(gNativeSplash);
        gNativeSplash = null;
    }
}
