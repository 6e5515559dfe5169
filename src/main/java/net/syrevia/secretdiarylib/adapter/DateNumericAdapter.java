/*
 * Numeric wheel adapter for the range minValue to maxValue, styled like the date array adapter
 * with size-28 text in the application's first font. currentValue keeps the value given at
 * construction, while currentItem is overwritten with each index getItem is asked to draw.
 */
package net.syrevia.secretdiarylib.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kankan.wheel.widget.adapters.NumericWheelAdapter;

import net.syrevia.secretdiarylib.SecretDiaryApplication;

 /**
   * Numeric Wheel adapter.
   */
public class DateNumericAdapter extends NumericWheelAdapter {
		int currentItem;
		/**
		 * Set only by the constructor.
		 */
		int currentValue;
		private SecretDiaryApplication context;
		
		public DateNumericAdapter(SecretDiaryApplication context, int minValue, int maxValue, int current) {
			super(context, minValue, maxValue);
			this.currentValue = current;
			this.context = context;
	        setTextSize(28);
	    }

        @Override
        protected void configureTextView(TextView view) {
        	super.configureTextView(view);
			// Applied after the library's own styling so the font is not replaced by its defaults.
			view.setTypeface(context.getFont1());
        }
	    
	    @Override
	    public View getItem(int index, View cachedView, ViewGroup parent) {
	        currentItem = index;
	        return super.getItem(index, cachedView, parent);
	    }
 }
