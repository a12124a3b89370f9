package com.mimelor.model;

import android.util.SparseArray;

import java.util.ArrayList;

/**
 * The same objects twice: keyed by id in list, and in query order in arrayList.
 */
public class SObjectArray<T extends SObject> {

	public SparseArray<T> list;
	public ArrayList<T> arrayList;

	public SObjectArray(SparseArray<T> list, ArrayList<T> arrayList) {
		this.list = list;
		this.arrayList = arrayList;
	}
}
