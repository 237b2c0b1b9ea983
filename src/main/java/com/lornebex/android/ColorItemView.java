/*
 * A color swatch whose setColor stores a color and paints the background with it. Touch-down,
 * fling, scroll and hover each report that stored color to the callback given through setCallback.
 * All three constructors run init, which inflates the layout and installs the listeners, except in
 * the layout editor. The callback must be set before the view gets any input, because the
 * listeners call it without a null check.
 */
package com.lornebex.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class ColorItemView extends LinearLayout  {

	int color;
	OnColorSelectedListener callback;
	
	public ColorItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ColorItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public ColorItemView(Context context) {
		super(context);
		init();
	}
	
	private void init(){
		
		if(this.isInEditMode()){
			
			return;
		}
		
		//Get Inflater
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		//Inflate view from resource
		inflater.inflate(R.layout.color_item_view, this, true);
		
		
		// Each handler reads the color through getColor when the event happens, so a swatch
		// recolored by the adapter reports its new color.
		final GestureDetector gesture = new GestureDetector(this.getContext(),
				new GestureDetector.SimpleOnGestureListener() {

					@Override
					public boolean onDown(MotionEvent e) {
						callback.onColorSelected(getColor());
						
				        return false;
				    }
				    
				    @Override
				    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,	float velocityY) {

				    	callback.onColorSelected(getColor());
				        return false;
				    }
				    
				    @Override
				    public boolean onScroll(MotionEvent e1, MotionEvent e2,	float distanceX, float distanceY){
				    	
				    	callback.onColorSelected(getColor());
				        return false;
				    }
		});
		
		
		final OnTouchListener touchListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				//Try to detect gesture
				return gesture.onTouchEvent(event);
			}
			};
			
			
			//Register hover listener
			OnHoverListener hoverListener = new OnHoverListener() {
				
				@Override
				public boolean onHover(View v, MotionEvent event) {
				
					callback.onColorSelected(getColor());
			        return false;
			    }
			};
			
			this.setOnHoverListener(hoverListener);
			
			
			this.setOnTouchListener(touchListener);
	}
	
	/**
	 * Called by ColorAdapter on every bind; the listeners report this stored value, not the
	 * background.
	 */
	public void setColor(int color){
		
		this.color = color;
		this.setBackgroundColor(color);
	}
	
	public int getColor(){
		
		return this.color;
	}

	public void setCallback(OnColorSelectedListener callback) {
		
		this.callback = callback;
	}
}
