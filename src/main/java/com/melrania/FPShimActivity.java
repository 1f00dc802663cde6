package com.melrania;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Starts pickContactIntent for a result with REQUEST_TYPE, both set by FPAPI.pickContact, hands
 * the result to FPAPI.onActivityResult and finishes.
 */
public class FPShimActivity extends Activity {
	protected static Intent pickContactIntent = null;
	protected static int REQUEST_TYPE = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivityForResult(pickContactIntent, REQUEST_TYPE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		FPAPI.get().onActivityResult(requestCode, resultCode, data);
		finish();
	}
}
