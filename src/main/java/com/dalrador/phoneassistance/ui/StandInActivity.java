package com.dalrador.phoneassistance.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

// Plain stand-in screens: their real content lies outside this project, so each only shows its name.
public class StandInActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView view = new TextView(this);
		view.setText(getClass().getSimpleName());
		setContentView(view);
	}
}
