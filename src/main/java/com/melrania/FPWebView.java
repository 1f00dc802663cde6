/*
 * Hosts one page of the app in a WebView and bridges it to native code. The page sends JSON
 * messages through the injected FPNative.send. These arrive in setResult, are moved onto the main
 * thread and run by nativeDispatch, which reflectively calls a static method on one of the
 * BRIDGE_TARGETS classes. Results become FPNativeCallback(...) script strings in callbackQueue,
 * and the page takes them out one at a time through pollCallback. Separately, onLayout,
 * onTouchEvent and onScrollChanged together pan the content to keep the touched point visible
 * above the keyboard, and animateFrame moves the view, merging queued moves so only the newest one
 * runs.
 */
package com.melrania;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FPWebView extends WebView {
	
	private static final String TAG = "FPWebview";
	private int webViewsIndex; // index of this web view into the webviews array
	private String webViewName = "";
	/**
	 * True while a move animation runs; requestAnimateFrame queues new frames instead of starting
	 * them, and onAnimationEnd clears the flag once the queue is empty.
	 */
	protected boolean animatingFrame = false;
	protected LinkedBlockingQueue<FrameAnimation> frameAnimationQueue = new LinkedBlockingQueue<FrameAnimation>();
	/**
	 * Holds ready-to-run FPNativeCallback(...) script strings until the page drains them through
	 * pollCallback.
	 */
	private LinkedBlockingQueue<String> callbackQueue = new LinkedBlockingQueue<String>();
	/**
	 * Reused on every layout to receive the window's visible display frame.
	 */
	private Rect measureRect = new Rect();
	
	/**
	 * The target frame of a move; only endX and endY are animated, while endW and endH only feed
	 * the margin adjustment and the frame recorded in FPAPI.gSetFrame.
	 */
	protected static class FrameAnimation {
		public int endX, endY, endW, endH;
	
		FrameAnimation(int endX, int endY, int endW, int endH) {
			this.endX = endX;
			this.endY = endY;
			this.endW = endW;
			this.endH = endH;
		}
	}
	
	// the classes whose static methods the pages call through nativeDispatch
	private static final List<String> BRIDGE_TARGETS = Arrays.asList("FPAPI", "Storage", "Helper",
		"Updater", "NativeUpdater", "FPNativeAudioPlayer", "SendingScreen");

	/**
	 * Context of the dispatch in progress, set just before the reflective invoke and reset to null
	 * and -1 afterwards.
	 */
	protected static FPWebView gCurrentNativeCallWebView = null;
	protected static int gCurrentNativeCallbackId = -1;
	
	protected static class FPNativeResult {
		private FPWebView mWebView;
		private int mNativeCallbackId;
		
		// captures the web view and callback id of the native call currently being dispatched
		public FPNativeResult() {
			// Only useful when constructed inside a method that nativeDispatch is invoking;
			// anywhere else the web view is null and callback does nothing.
			mWebView = gCurrentNativeCallWebView;
			mNativeCallbackId = gCurrentNativeCallbackId;
		}
		
		public void callback(Object result, boolean bKeep) {
			if (mWebView == null) return;
			mWebView.doCallback(result, mNativeCallbackId, bKeep);
		}
	}

	
	public FPWebView(Context context) {
		super(context);
	}

	public FPWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// if the hub webview is still off screen then we can skip all the layout keyboard handling logic
		boolean bSkip = false;
		// For index 2, the recorded frame counts as off screen when more than half its width lies
		// left of zero or its top is more than half its height down; for example, a 400-wide frame
		// at left -300 is skipped.
		if (getIndex() == 2) {
			Rect r = FPAPI.gSetFrame[2];
			if (r.left < -r.width() / 2)
				bSkip = true;
			if (r.top > r.height() / 2)
				bSkip = true;
		}
		if (bSkip) {
			FPAPI.fpLog('i', TAG, webViewName + " - hub is not open so " +
				"skipping the layout keyboard handling logic");
			return;
		}
		getWindowVisibleDisplayFrame(measureRect);
		float visibleHeight = measureRect.height();
		float fullHeight = getHeight();
		FPAPI.fpLog('i', TAG, webViewName + " - layout triggered for webview " +
			"with  visible height <" + visibleHeight + ">, full height <" +
			fullHeight + ">");
		// A visible height under 70% of the view means a keyboard is assumed; for example, a full
		// height of 1000 and a visible height of 650 enables the pan.
		if (visibleHeight < 0.7 * fullHeight) {
			keyboardVisible = true;
			// assumes keyboard shown
			enableKeyboardPan((int) visibleHeight);
		} else {
			keyboardVisible = false;
			// assumes keyboard hidden
			disableKeyboardPan();
		}
	}
	
	@JavascriptInterface
	public int getWebViewWidth() {
		return getWidth();
	}
	
	@JavascriptInterface
	public int getWebViewHeight() {
		return getHeight();
	}
	
	private int lastTouchPosition = 0;
	private int latestTouchPosition = 0;
	private int targetYScrollPos = 0;
	
	private void enableKeyboardPan(int visibleHeight) {
		int currentYScrollPos = getScrollY();
		FPAPI.fpLog('i', TAG, webViewName + " - attempting to enable " +
			"keyboard pan with visible height <" + visibleHeight + ">, " +
			"target Y scroll <" + targetYScrollPos + "> current Y " +
			"scroll <" + currentYScrollPos + ">, last touch <" + lastTouchPosition + ">, " +
			"latest touch <" + latestTouchPosition + ">");
		// A repeat layout with the same touch does not pan again; disableKeyboardPan resets
		// lastTouchPosition to 0 so that the next keyboard does pan.
		if (latestTouchPosition == lastTouchPosition) {
			FPAPI.fpLog('i', TAG, webViewName + " - keyboard pan already " +
				"enabled and touch position has not changed, aborting new " +
				"content pan");
			return;
		}
		lastTouchPosition = latestTouchPosition;
		// Centres the last touch in the visible area: scroll 100, touch 800 and visible 600 give
		// 100+800-300=600, and content 1000 then clamps it to 1000-600=400.
		int yScrollPos = currentYScrollPos + latestTouchPosition - visibleHeight / 2;
		if (yScrollPos < 0)
			yScrollPos = 0;
		int contentHeight = getContentHeight();
		if (yScrollPos + visibleHeight > contentHeight)
			yScrollPos = Math.max(0, contentHeight - visibleHeight);
		// Set before scrollTo, because onScrollChanged snaps any other vertical offset back to
		// targetYScrollPos.
		targetYScrollPos = yScrollPos;
		scrollTo(getScrollX(), yScrollPos);
	}
	
	private void disableKeyboardPan() {
		FPAPI.fpLog('i', TAG, webViewName + " - disabling keyboard pan");
		lastTouchPosition = 0;
		targetYScrollPos = 0;
		scrollTo(getScrollX(), 0);
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// Pins the vertical scroll to the target, reverting any other offset, user drags included,
		// while keeping the horizontal position.
		if (t != targetYScrollPos) {
			scrollTo(l, targetYScrollPos);
			return;
		}
		super.onScrollChanged(l, t, oldl, oldt);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Stored in view coordinates for the next enableKeyboardPan.
		latestTouchPosition = (int) event.getY();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// nudge the scroll position on touch down
			int currentXScrollPos = getScrollX();
			int currentYScrollPos = getScrollY();
			// Unless the new offset equals targetYScrollPos, onScrollChanged immediately reverts
			// this nudge.
			scrollTo(currentXScrollPos, currentYScrollPos + 1);
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * Estimated by onLayout from the height ratio; hideSoftKeyboard acts only when this estimate
	 * says shown.
	 */
	private boolean keyboardVisible = false;
	
	public void hideSoftKeyboard() {
		if (keyboardVisible) {
			FPAPI.fpLog('d', TAG, webViewName + " - " +
				"manually closing soft keyboard");
			InputMethodManager imm = (InputMethodManager) FPAPI.get().
				getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
		}
	}
	
	/**
	 * Must run before the page is used: it records the index and name, configures settings and
	 * clients, injects FPNative and then loads launchUrl.
	 */
	@SuppressLint("SetJavaScriptEnabled") protected void init(Context context, final int webViewsIndex, String launchUrl) {

		this.webViewsIndex = webViewsIndex;
		webViewName = FPAPI.names[webViewsIndex];
		WebSettings settings = getSettings();
		settings.setLoadWithOverviewMode(true);
		settings.setBuiltInZoomControls(false);
		settings.setSupportZoom(false);
		String deviceName = Build.MANUFACTURER.toLowerCase(
			Locale.ENGLISH);
		boolean isHtc = deviceName.contains("htc");
		if (Build.VERSION.SDK_INT <= 10 && isHtc) {
			FPAPI.fpLog('i', TAG, webViewName + " - device is HTC so " +
				"enabling fix for HTC webview scaling problem");
			settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		}
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setDatabasePath(context.getFilesDir().getPath() + "/data/" + context.getPackageName() + "/databases/");

		setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setBackgroundColor(Color.TRANSPARENT);

		// Exposes the @JavascriptInterface methods of this object (setResult, pollCallback,
		// setReturnValue, size and network queries) to the page as JSInterface.
		addJavascriptInterface(this, "JSInterface");
		
		setWebViewClient(new WebViewClient() {
			
			@Override
		    public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
				// Any SSL error cancels the load.
				handler.cancel();
		    }
			
			public void onScaleChanged(WebView view, float oldScale, float newScale) {
				FPAPI.fpLog('i', TAG, webViewName + " - scale changed from <" + oldScale +
					"> to <" + newScale + ">");
				super.onScaleChanged(view, oldScale, newScale);
			}
			
		});
		setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				FPAPI.fpLog('i', TAG,cm.message() + " -- From line " +
		                 cm.lineNumber() + " of " +
		                 "[" + FPAPI.names[webViewsIndex] + "] " + cm.sourceId());
				// Returning true marks the message handled after it is sent to fpLog.
				return true;
			}
		});
		
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					// request focus for the webview on touch
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						boolean needsFocus = false;
						// on older versions force a focus request once after each shift
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1 &&
							!focusedSinceShift) {
							focusedSinceShift = true;
							needsFocus = true;
						}
						if (v.hasFocus() && !needsFocus) {
							break;
						}
						v.requestFocus();
						break;
					default:
						break;
				}
				// Returning false lets the event continue to onTouchEvent for the pan logic and
				// normal handling.
				return false;
			}
		});
		
		// so we can raise events from js to native
		loadUrl("javascript:FPNative = { send: function(msg) { function next() { JSInterface.setResult(msg);} setTimeout(next, 1); }}");
		loadUrl(launchUrl);
	}

	private boolean focusedSinceShift = false;

	void onShifted() {
		focusedSinceShift = false;
	}
	
	@JavascriptInterface
	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager)
				FPAPI.get().getActivity().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.
				getActiveNetworkInfo();
		// True whenever an active network exists, without testing that it actually connects.
		return activeNetworkInfo != null;
	}

	protected void setInitialized() {
		initialized = true;
	}

	protected boolean isInitialized() {
		return initialized;
	}

    protected int getIndex() {
    	return webViewsIndex;
    }
    
    /**
     * Moves the view under the decor view's root; does nothing if it is detached or already there.
     */
    protected void reattach() {

		ViewGroup oldParent = (ViewGroup) getParent();
		if (oldParent != null) {
			ViewGroup newParent = (ViewGroup) FPAPI.get().getActivity().getWindow().getDecorView().getRootView();
			if (oldParent == newParent)
				return;
			oldParent.removeView(this);
			newParent.addView(this);
		}
    }
    

	protected void requestAnimateFrame(FrameAnimation frameAnimation) {
		if (animatingFrame) {
			try {
				frameAnimationQueue.put(frameAnimation);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			animateFrame(frameAnimation);
			animatingFrame = true;
		}
	}

	/**
	 * Invalidates the content view 200 ms later, swallowing any exception from reaching FPAPI or
	 * the views.
	 */
	private void repaintWorkaround() {
		try {
			FPAPI.get().getUIHandler().postDelayed(new Runnable() {

				@Override
				public void run() {

					try {
						FPAPI.get().getActivity().getWindow().getDecorView()
								.findViewById(android.R.id.content)
								.invalidate();
					} catch(Exception e) {

					}

				}

			}, 200);
		} catch(Exception e) {

		}
	}

	@SuppressLint("NewApi")
	private void animateFrame(FrameAnimation frameAnimation) {

		int endX = frameAnimation.endX;
		int endY = frameAnimation.endY;
		int endW = frameAnimation.endW;
		int endH = frameAnimation.endH;

		// position the view with layout params first if it is smaller than the target size
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
		// If either dimension is short of the target, the right and bottom margins become negative
		// by the shortfall; for example, width 300 and endW 500 give a right margin of -200.
		if (getWidth() < endW || getHeight() < endH) {
			lp.setMargins(0, 0, getWidth() - endW, getHeight() - endH);
			setLayoutParams(lp);
		}


		animate().setListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				FPAPI.get().refreshVisibility();

				repaintWorkaround();

				// drop all but the latest queued frame and animate to it
				if (frameAnimationQueue.size() > 0) {
					// Frames that arrived during the animation are discarded except the newest,
					// which runs next and keeps animatingFrame true.
					while (frameAnimationQueue.size() > 1)
						frameAnimationQueue.poll();
					animateFrame(frameAnimationQueue.poll());
				} else {
					animatingFrame = false;
				}
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationStart(Animator animation) { }

		});

		// Recorded at start, so onLayout's hub check sees the destination while the move is still
		// running.
		Rect r = new Rect(endX, endY, endX + endW, endY + endH);
		FPAPI.gSetFrame[getIndex()] = r;
		animate().x(endX).y(endY);
	}
    
	protected void show(boolean bShow) {
		
		if (bShow) {
			reattach();
			setVisibility(VISIBLE);
		} else {
			setVisibility(INVISIBLE);
		}

        // Requires the view to be attached, since the parent is dereferenced.
        getParent().requestTransparentRegion(this);
	}
	
	/**
	 * Expects JSON with nativeCallID, target, method and arguments; a missing nativeCallID reads
	 * as 0.
	 */
	private void nativeDispatch(String msg) {
		int nativeCallId = 0;
		try {
			JSONObject all = new JSONObject(msg);
			nativeCallId = all.optInt("nativeCallID");
			String target = all.optString("target");
			String method = all.optString("method");

			// pages may only call the bridge's classes
			if (!BRIDGE_TARGETS.contains(target))
				throw new IllegalArgumentException("not a bridge target: " + target);

			// Keeps only the text before the first colon, so "load:with:" becomes "load".
			int colon = method.indexOf(":");
			if (colon != -1) {
				method = method.substring(0, colon);
			}
			JSONArray arguments = all.optJSONArray("arguments");
			if (arguments == null)
				arguments = new JSONArray();

			int count = arguments.length();

			// calls without a callback id use the variant with no return value
			if (target.equals("FPAPI") && method.equals("webViewEval")
					&& nativeCallId == 0)
				method = "webViewEvalNoReturnValue";

			Class<?> c = Class.forName(
					"com.melrania." + target);
			Class[] types = new Class[count];
			Object[] args = new Object[count];
			// Parameter types are the runtime classes of the JSON values, for example String,
			// Integer, Boolean, JSONObject, so getDeclaredMethod only matches methods declared
			// with exactly those types, not primitives.
			for (int i = 0; i < count; i++) {
				Object o = arguments.opt(i);
				types[i] = o.getClass();
				args[i] = o;
			}
			Method m = c.getDeclaredMethod(method, types);
			// Set just before invoking, so an FPNativeResult built inside the called method
			// captures this view and id.
			gCurrentNativeCallWebView = this;
			gCurrentNativeCallbackId = nativeCallId;
			Object result = m.invoke(null, args);
			// Void methods queue nothing here and can answer later through FPNativeResult; other
			// results are queued at once with bKeep false.
			if (m.getReturnType() != Void.class && m.getReturnType() != void.class) 
				doCallback(result, nativeCallId, false);
		} catch (Exception e) {
			FPAPI.fpLog('d', TAG, "nativeDispatch exception: " + e.toString());
			// the call failed: answer the page with no result
			doCallback(null, nativeCallId, false);
		} finally {
			// the call's context is cleared whether it succeeded or failed
			gCurrentNativeCallWebView = null;
			gCurrentNativeCallbackId = -1;
		}
	}
	
	/**
	 * Wraps the result as {"result": ...}, or {} for null; for example, result 5 and id 3 queue
	 * FPNativeCallback(3, {"result":5}, false).
	 */
	public void doCallback(Object result, int nativeCallId, boolean bKeep) {
		JSONObject resultDict = new JSONObject();
		if (result != null) {
			try {
				resultDict.put("result", result);
			} catch (Exception e) {
				
			}
		}
		String call = "FPNativeCallback(" + nativeCallId + ", " + resultDict.toString() + ", " + ((bKeep) ? "true" : "false") + ")";
		try {
		callbackQueue.put(call);
		} catch(Exception e) {
			
		}
	}
	
	@JavascriptInterface
	public String pollCallback() {
		// Hands out one queued call per poll, or an empty string when none is queued.
		String s = callbackQueue.poll();
		if (s == null)
			s = "";
		return s;
	}

    /**
     * Same script format as doCallback, but the caller's JSON is inserted as it is rather than
     * wrapped under "result".
     */
    public void nativeCallback(Integer nativeCallbackID, JSONObject jsonObject, boolean bKeep) {
    	String bKeepString = (bKeep) ? "true" : "false";
        String nativeCallbackString =  "FPNativeCallback(" +  nativeCallbackID + ", " + jsonObject + ", " + bKeepString + ")";
		try {
			callbackQueue.put(nativeCallbackString);
		} catch (Exception e) {}
    }
    
    @JavascriptInterface
    public void setResult(String val) {
    	
    	// The literal string undefined is dropped, and so is text that is not JSON, through the
    	// JSONException catch.
    	if (val.contentEquals("undefined"))
    		return;
		try {
			JSONObject d = new JSONObject(val);
			Runnable resultRunnable = new Runnable() {
				@Override
				public void run() {

					// Only messages with bNewType true are dispatched; others are ignored.
					boolean bNewType = d.optBoolean("bNewType");
					if (bNewType) {
						nativeDispatch(val);
						return;
					}
				}
			};

			// Dispatch always happens on the main thread; calls arriving on another thread are
			// posted to the UI handler.
			if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
				resultRunnable.run(); // already on main
			} else
				FPAPI.get().getUIHandler().post(resultRunnable);
		} catch (JSONException e) {}
    }
    
    // js eval with no return value
    public void evalNoReturnValue(String expression) {
    	
    	// The expression runs inside try/catch, so a script error is logged to the console instead
    	// of propagating.
    	String code = "javascript: " +
    			"try{" + expression + ";" +
    			"}catch(js_eval_err){console.log(" +
    				"console.log(\"Error <\" + js_eval_err.message + \"> occurred" +
    				" when evaluating JS - refer to logcat for originating call\")" +
    			");}";
		FPAPI.fpLog('d', TAG, "evalNoReturnValue calling loadUrl with expression <" +
				expression + ">");
    	loadUrl(code);
    }
    
    private String evalReturnValue;
	private	FPCountDownLatch evalLatch = null;
    
    /**
     * Blocks the calling thread until setReturnValue counts down the latch; the result is the
     * expression converted to a string, or an empty string if it threw.
     */
    public String eval(String expression) {
    	evalReturnValue = null;
		// evalReturnValue and evalLatch are per-view fields, replaced on each call.
		evalLatch = new FPCountDownLatch("FPWebView.eval", 1);
    	String code = "javascript:" +
    	"JSInterface.setReturnValue((function(){" +
			"try{" +
				"return " +
			expression + "+\"\";" +
			"}catch(js_eval_err){" +
				"console.log(\"Error <\" + js_eval_err.message + \"> occured" +
				" when evaluating JS - refer to logcat" +
				"\"); " +
				"return '';" +
			"}" +
		"})());";
		FPAPI.fpLog('d', TAG, "eval calling loadUrl with expression <" +
				expression + ">");
    	loadUrl(code);
    	evalLatch.awaitWithWarnings();
    	return evalReturnValue;
    }
    
    @JavascriptInterface
    public void setReturnValue(String value) {
    	// Stored before countDown so that the woken eval reads the new value.
    	evalReturnValue = value;
		try {
			evalLatch.countDown();
		} catch(Exception e) {}
    }
    
    private boolean initialized = false;
} // class FPWebView
