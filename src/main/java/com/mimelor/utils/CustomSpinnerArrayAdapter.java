/*
 * Spinner adapter that renders both the closed item and every drop-down row with the
 * spinnner_filter_item layout. Each row's tvFiltersItemName text comes from arrItemNames at that
 * position. Both constructors also hand the items to ArrayAdapter.
 */
package com.mimelor.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mimelor.supermalkarawaci.R;

import java.util.ArrayList;
import java.util.List;

public class CustomSpinnerArrayAdapter extends ArrayAdapter<String>
{

	// initialize variables
	private List<String> arrItemNames;

	private LayoutInflater mInflater;

	Context mContext;


	// Constructor
	public CustomSpinnerArrayAdapter(Context context, int textViewResourceId,
									 String[] objects,String title)
	{

		super(context, textViewResourceId, objects);
		mContext = context;
		// The array constructor copies the items into a new list, so later changes to the array
		// are not seen by getCustomView.
		arrItemNames= new ArrayList<String>();
		// add elements to our List
		for (int i = 0; i < objects.length; i++) {
			arrItemNames.add(objects[i]);
		}

		// Layout Inflater
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	public CustomSpinnerArrayAdapter(Context context, int textViewResourceId,
									 ArrayList<String> objects,String title)
	{

		super(context, textViewResourceId, objects);
		mContext = context;
		// Here arrItemNames is the caller's own list, so adding to or removing from that list
		// changes what getCustomView reads.
		arrItemNames=objects;


		// Layout Inflater
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}



	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		return getCustomView(position, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{

		return getCustomView(position, convertView, parent);
	}

	// Custom View Code is here
	public View getCustomView(int position, View convertView, ViewGroup parent)
	{

		// A new row is inflated on every call and convertView is not reused. The position must be
		// below arrItemNames.size(), or get throws.
		View mySpinner = mInflater.inflate(R.layout.spinnner_filter_item,
				parent, false);
		TextView tvMainText = (TextView) mySpinner
				.findViewById(R.id.tvFiltersItemName);

		tvMainText.setText(arrItemNames.get(position));

		return mySpinner;
	}
}
