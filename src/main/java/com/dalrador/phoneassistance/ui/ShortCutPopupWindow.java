package com.dalrador.phoneassistance.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalrador.phoneassistance.R;

// Plain stand-in: the one-key switch panel lies outside this project; this popup only names it and closes on a tap outside.
public class ShortCutPopupWindow extends PopupWindow {

	public ShortCutPopupWindow(Context context) {
		super(context);
		TextView view = new TextView(context);
		view.setText(R.string.desk_one_key_switch);
		view.setTextColor(Color.BLACK);
		view.setPadding(40, 40, 40, 40);
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		setOutsideTouchable(true);
		setFocusable(true);
	}
}
