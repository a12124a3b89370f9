package com.mimelor.app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mimelor.supermalkarawaci.R;

import java.util.List;

/**
 * Spinner adapter for two forms of list. Without a default text, or with an empty one, the last
 * item is the prompt (or an empty item): getCount() leaves it out of the drop-down list, and
 * selecting position getCount() shows it in the closed spinner, as a blank hint when the default
 * text is empty. A non-empty default text is the prompt itself, and every item is listed. The rows
 * are the app's spinner_item layout, whose text is R.id.tvSpinnerItem.
 */
public class SpinnerDefaultTextAdapter extends ArrayAdapter<String>
{
	private String mDefaultText;

	public SpinnerDefaultTextAdapter(Context context, int resource, String[] objects, String defaultText)
	{
		super(context, resource, R.id.tvSpinnerItem, objects);
		mDefaultText = defaultText;
	}

	public SpinnerDefaultTextAdapter(Context context, int resource, List<String> objects)
	{
		this(context, resource, objects, null);
	}

	public SpinnerDefaultTextAdapter(Context context, int resource, List<String> objects, String defaultText)
	{
		super(context, resource, R.id.tvSpinnerItem, objects);
		mDefaultText = defaultText;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = super.getView(position, convertView, parent);
		if (position == getCount() && mDefaultText != null)
		{
			TextView text = (TextView) view.findViewById(R.id.tvSpinnerItem);
			text.setText("");
			text.setHint(mDefaultText);
		}
		return view;
	}

	@Override
	public int getCount()
	{
		int count = super.getCount();
		return count > 0 && TextUtils.isEmpty(mDefaultText) ? count - 1 : count;
	}
}
