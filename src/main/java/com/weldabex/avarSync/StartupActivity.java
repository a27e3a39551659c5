/*
 * Launch-only activity that starts InfoActivity and finishes at once, so it stays off the back
 * stack.
 */
package com.weldabex.avarSync;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StartupActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, InfoActivity.class));
		finish();
	}
}
