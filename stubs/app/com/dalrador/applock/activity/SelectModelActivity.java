// Stand-in for the app-lock module's screen, which is not available here.
package com.dalrador.applock.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class SelectModelActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView tv = new TextView(this);
		tv.setText("SelectModelActivity");
		setContentView(tv);
	}
}
