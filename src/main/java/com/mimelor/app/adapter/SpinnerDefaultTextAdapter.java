package com.mimelor.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mimelor.supermalkarawaci.R;

import java.util.List;

/**
 * Spinner adapter whose last item is the prompt: getCount() leaves it out of the drop-down list,
 * and selecting position getCount() shows it in the closed spinner. When a default text is given,
 * the closed spinner shows it as a hint in place of the last item. The rows are the app's spinner_item
 * layout, whose text is R.id.tvSpinnerItem.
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
		return count > 0 ? count - 1 : count;
	}
}
