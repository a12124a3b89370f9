/* Stand-in for Google Analytics for Android's StandardExceptionParser (com.google.android.gms.analytics): not the
 * real library. Describes an exception in one line: the root cause's class, where it was thrown (preferring the
 * app's own packages when given) and the thread. */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StandardExceptionParser {
	private final List<String> mPackages = new ArrayList<String>();

	public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
		if (context != null) {
			mPackages.add(context.getPackageName());
		}
		if (additionalPackages != null) {
			mPackages.addAll(additionalPackages);
		}
	}

	public String getDescription(String threadName, Throwable t) {
		Throwable cause = t;
		while (cause.getCause() != null && cause.getCause() != cause) {
			cause = cause.getCause();
		}
		StringBuilder description = new StringBuilder(cause.getClass().getSimpleName());
		StackTraceElement where = pickElement(cause.getStackTrace());
		if (where != null) {
			String className = where.getClassName();
			description.append(" (@").append(className.substring(className.lastIndexOf('.') + 1)).append(':')
					.append(where.getMethodName()).append(':').append(where.getLineNumber()).append(')');
		}
		if (threadName != null) {
			description.append(" {").append(threadName).append('}');
		}
		return description.toString();
	}

	private StackTraceElement pickElement(StackTraceElement[] trace) {
		if (trace == null || trace.length == 0) {
			return null;
		}
		for (StackTraceElement element : trace) {
			for (String pkg : mPackages) {
				if (element.getClassName().startsWith(pkg)) {
					return element;
				}
			}
		}
		return trace[0];
	}
}
