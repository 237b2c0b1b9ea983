/*
 * Supplies one ColorItemView per entry of a color array to a grid, painting each view with its
 * color and wiring it to the shared selection callback. getView either creates a new view or
 * reuses the recycled one. In both cases it records the view in colorItemsView, so getItem returns
 * the view last bound at that position, or null for a position not yet shown.
 */
package com.lornebex.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class ColorAdapter extends BaseAdapter {
    
	Context context;
	int[] colors;
	OnColorSelectedListener callback;
	/**
	 * Sized to colors.length in the constructor; slot i holds the view last returned for position
	 * i, so a recycled view can sit in two slots at once.
	 */
	ColorItemView[] colorItemsView;


	public ColorAdapter(Context context, int[] colors, OnColorSelectedListener callback) {
		
		this.context = context;
		this.colors = colors;
		this.callback = callback;
		
		this.colorItemsView = new ColorItemView[colors.length];
	}

	
	@Override
	public int getCount() {
		return this.colors.length;
	}

	@Override
	public Object getItem(int position) {
		return colorItemsView[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			
	        //Get new ColorView
	    	ColorItemView colorItemView = new ColorItemView(this.context);
	    	
	    	//Set Color into it
	    	colorItemView.setColor(this.colors[position]);
	    	
	    	colorItemView.setCallback(this.callback);
	    	
	    	this.colorItemsView[position] = colorItemView;
	    	
	    	//Return colorItemView
	    	return colorItemView;
		}
		else{
			
			ColorItemView colorItemView = (ColorItemView)convertView;
			
			colorItemView.setColor(this.colors[position]);
			colorItemView.setCallback(this.callback);
			
			this.colorItemsView[position] = colorItemView;
			
			return convertView;
		}
	}
}
