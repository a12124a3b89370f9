/*
 * Renders a spinner's strings in a custom row layout whose text takes the colour given at
 * construction. The closed spinner view and each drop-down row both come from getCustomView, which
 * inflates a fresh row on every call. The boolean it receives hides the divider only in the closed
 * view, so dividers appear only in the drop-down list.
 */
package com.mimelor.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimelor.supermalkarawaci.R;

public class SpinnerAdapter extends ArrayAdapter<String>
{
	private Context mContext;
    private String[] arrOutlets;
    private int color;
 
    public SpinnerAdapter(Context context, int resource, String[] objects, int color) 
    {
        super(context, resource, objects);
        mContext = context;
        // The row text is read from this array, not from the ArrayAdapter's own copy of the items.
        arrOutlets = objects;
        this.color = color;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        return getCustomView(position, convertView, parent, true);
    }
 
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) 
    {
        return getCustomView(position, convertView, parent, false);
    }
 
    public View getCustomView(int position, View convertView, ViewGroup parent, boolean isGetView) 
    {
        // The row is inflated against the parent for its layout params, with attachToRoot set to
        // false, and convertView is not reused.
        LinearLayout llContainers = (LinearLayout) ((LayoutInflater) mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.spinner_item, parent, false);
 
        TextView tvOutletName = (TextView) llContainers.findViewById(R.id.tvSpinnerItem);
        tvOutletName.setText(arrOutlets[position]);
        tvOutletName.setTextColor(color);
        
        // This is true only when the call comes from getView, meaning the closed spinner, where a
        // divider would sit under the single shown item.
        if(isGetView){
        	FrameLayout flDivider = (FrameLayout) llContainers.findViewById(R.id.flSpinnerDivider);
        	flDivider.setVisibility(View.GONE);
        }
        
        return llContainers;
    }
}
