/*
 * Supplies the main screen's grid menu: each cell shows the image and title found at the same
 * index of two resource-id arrays. A cell view the grid hands back is reused instead of being
 * inflated again.
 */
package com.dalrador.phoneassistance.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrador.phoneassistance.R;

// 主界面九宫格的菜单
public class MenuAdapter extends BaseAdapter {
	private Context mContext;
	private int[] mImages;
	private int[] mTitles;

	public MenuAdapter(Context context, int[] images, int[] titles) {
		mContext = context;
		mImages = images;
		mTitles = titles;
	}

	public int getCount() {
		// The count comes from the image array alone, so the title array must be at least as long,
		// or getView and getItem throw for the extra positions.
		return mImages.length;
	}

	public Object getItem(int position) {
		return mTitles[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.menu_item, parent, false);
		}
		((ImageView) convertView.findViewById(R.id.img_menu)).setImageResource(mImages[position]);
		((TextView) convertView.findViewById(R.id.txt_menu)).setText(mTitles[position]);
		return convertView;
	}
}
