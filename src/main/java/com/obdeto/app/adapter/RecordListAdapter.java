/*
 * Shows voice records in a list, one IPCRecordRow per record. Rows handed back by the list are
 * reused and rebound to the record at the new position, and reload swaps in a whole new list.
 */
package com.obdeto.app.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obdeto.app.control.IPCRecordRow;
import com.obdeto.app.model.VoiceRecord;
import com.obdeto.app.screen.MyStudioScreen;

import java.util.List;

public class RecordListAdapter extends BaseAdapter {
	private MyStudioScreen mContext;
	private List<VoiceRecord> mRecords;

	public RecordListAdapter(MyStudioScreen context, List<VoiceRecord> records) {
		mContext = context;
		mRecords = records;
	}

	public void reload(List<VoiceRecord> records) {
		mRecords = records;
		// This makes the list call getCount and getView again; without it the old rows stay on
		// screen.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mRecords.size();
	}

	@Override
	public Object getItem(int position) {
		return mRecords.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a recycled IPCRecordRow is reused; otherwise a fresh row is built for the studio
		// screen.
		IPCRecordRow row = convertView instanceof IPCRecordRow ? (IPCRecordRow) convertView : new IPCRecordRow(mContext);
		row.setVoice(mRecords.get(position));
		return row;
	}
}
