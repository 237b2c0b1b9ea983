/*
 * A color picker that fills two grids with swatches and shows the picked color in a text view
 * whose text color contrasts with it. Both grids use this view as their callback, so a touch in
 * either one ends in showSelectedColor. That method paints the preview and stores the value that
 * getSelectedColor returns. setSelectedColor takes the same path to set a starting color from
 * code. Before any selection, getSelectedColor returns 0.
 */
package com.lornebex.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornebex.android.Utilities.General;

public class ColorSelectorView extends LinearLayout implements OnColorSelectedListener
{

	GridView colors;
	GridView simpleColors;
	TextView selectedcolor;
	int selectedColorValue;
	
	public ColorSelectorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ColorSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public ColorSelectorView(Context context) {
		super(context);
		init();
	}
	
	private void init(){
		
		if(this.isInEditMode()){
			
			return;
		}
		
		//Get Inflater
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		//Get view from resource
		View view = inflater.inflate(R.layout.color_selector_view, this, true);
		
		view.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		
		//Find views
		this.colors = view.findViewById(R.id.colorselectorview_colors);
		
		this.simpleColors = view.findViewById(R.id.colorselectorview_simple_colors);
		
		this.selectedcolor = view.findViewById(R.id.colorselectorview_selectedcolor);
		
		// The first grid reads 96 colors from resources named task_palette_color_0 to
		// task_palette_color_95, looked up by name at run time; a missing name gives identifier 0,
		// and getColor then throws.
		int columns = 96;
		
		int[] simpleColorsArray = new int[columns];
		
		for(int i = 0; i< simpleColorsArray.length;i++){
			
			String value = "task_palette_color_" + Integer.toString(i);
			
			int resource = getResources().getIdentifier(value, "color", getContext().getPackageName());
			
			simpleColorsArray[i] = getResources().getColor(resource);
		}
		
		//Create adapter for GridView
		ColorAdapter adapter = new ColorAdapter(getContext(), simpleColorsArray, this);
		
		//Set adapter for GridView
		this.colors.setAdapter(adapter);
		
		//Get simple colors
		simpleColorsArray = General.getAllTaskColors(this.getContext(), null);
		
		// The array variable is reused for the second grid, which lists the colors that
		// General.getAllTaskColors returns.
		ColorAdapter simpleAdapter = new ColorAdapter(getContext(), simpleColorsArray, this);
		
		//Set simple adapter for GridView
		this.simpleColors.setAdapter(simpleAdapter);
	}

	@Override
	public void onColorSelected(int color) {
		
		showSelectedColor(color);
	}
	
	public void setSelectedColor(int color){
		
		showSelectedColor(color);
	}
	
	private void showSelectedColor(int color){
		
		this.selectedcolor.setBackgroundColor(color);
		
		//Get corresponding color
		int contrast = General.getColorLightOrDark(this.getContext(), color);
		
		//Set the color
		this.selectedcolor.setTextColor(contrast);
		
		this.selectedColorValue = color;
	}
	
	public int getSelectedColor(){
		
		return this.selectedColorValue;
	}
	
}//End Class
