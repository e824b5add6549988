/*
 * Feeds an expandable list from an ordered map: each key becomes a group header and its list of
 * strings becomes that group's children. The constructor copies the keys into a list, so a group
 * position picks a key by index. The count, item and view methods then find a child by getting the
 * header at that position and indexing into the map's list for it. Rows are plain text views from
 * platform layouts and are reused when the list passes one back.
 */
package com.obdeto.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class HelpListAdapter extends BaseExpandableListAdapter {
	private Context mContext;
	private List<String> mHeaders;
	private LinkedHashMap<String, List<String>> mData;

	public HelpListAdapter(Context context, LinkedHashMap<String, List<String>> data) {
		mContext = context;
		mData = data;
		// The keys are copied once here, so keys added to the map later never become groups;
		// LinkedHashMap keeps insertion order, so group 0 is the first key inserted.
		mHeaders = new ArrayList<String>(data.keySet());
	}

	@Override
	public int getGroupCount() {
		return mHeaders.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Every key is expected to map to a non-null list, since its size is read directly.
		return mData.get(mHeaders.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mHeaders.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mData.get(mHeaders.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids repeat across groups (child 0 of every group has id 0), which is why
		// hasStableIds reports false.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		return text(android.R.layout.simple_expandable_list_item_1, convertView, parent, (String) getGroup(groupPosition));
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		return text(android.R.layout.simple_list_item_1, convertView, parent, (String) getChild(groupPosition, childPosition));
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	/**
	 * Reuses convertView when given, otherwise inflates without attaching to the parent; both
	 * layouts passed in have a TextView as their root, so the cast holds.
	 */
	private View text(int layout, View convertView, ViewGroup parent, String text) {
		TextView view = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(mContext).inflate(layout, parent, false));
		view.setText(text);
		return view;
	}
}
