package com.mimelor.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short toasts; a new toast replaces the one this helper showed before.
 */
public class ToastHelper {

	private static ToastHelper instance = new ToastHelper();

	private Toast toast;

	private ToastHelper() {
	}

	public static ToastHelper getInstance() {
		return instance;
	}

	public void show(Context context, String message) {
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		toast.show();
	}
}
