/*
 * Wheel adapter over a fixed array of strings that draws each label at text size 28 in the
 * application's first font. getItem records in currentItem the last index the wheel asked it to
 * draw, then lets the wheel library build or reuse the view.
 */
package net.syrevia.secretdiarylib.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import net.syrevia.secretdiarylib.SecretDiaryApplication;

public class DateArrayAdapter extends ArrayWheelAdapter<String> {
        // Index of current item
        int currentItem;
        private SecretDiaryApplication context;

        public DateArrayAdapter(SecretDiaryApplication context, String[] items, int current) {
                super(context, items);
                // The application context is kept so configureTextView can fetch the font each
                // time a label view is set up.
                this.context = context;
                setTextSize(28);
        }

        @Override
        protected void configureTextView(TextView view) {
        	super.configureTextView(view);
			view.setTypeface(context.getFont1());
        }
        
        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
                // This follows the order in which views are requested, not which row is selected.
                currentItem = index;
                return super.getItem(index, cachedView, parent);
        }
}
