/*
 * Shows help as an expandable list whose groups are string-resource headers, each with one body
 * text beneath it. onCreate builds the data map, hands it to HelpListAdapter, plays a click sound
 * on each group tap and adds a footer view. Two buttons leave the screen: one opens the start
 * screen, the other closes this one.
 */
package com.obdeto.app.screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.obdeto.app.R;
import com.obdeto.app.adapter.HelpListAdapter;
import com.obdeto.app.util.MiscUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Screen to show Help information.
 * 
 */
public class HelpScreen extends IPActivity implements View.OnClickListener {
    private ExpandableListView mList;
    /**
     * Insertion-ordered, so the groups appear in the order prepareListData adds them, header 1
     * through header 5.
     */
    LinkedHashMap<String, List<String>> mData;
    private HelpListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.screen_help);

        mList = (ExpandableListView) findViewById(R.id.list_view);
        prepareListData();
        mAdapter = new HelpListAdapter(this, mData);
        mList.setAdapter(mAdapter);

        mList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(
                    ExpandableListView parent, View v, int groupPosition, long id) {
                MiscUtils.playButtonClickSound();
                // Returning false leaves the click unhandled, so the list still does its default
                // expand or collapse after the sound plays.
                return false;
            }

        });

        mList.addFooterView(LayoutInflater.from(this).inflate(R.layout.help_list_footer, null, false));

        Button btnBack = (Button) findViewById(R.id.btn_library);
        btnBack.setOnClickListener(this);

        btnBack = (Button) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);
    }

    /**
     * Each header text is a key mapped to a fresh one-item list holding its body text. Two headers
     * with identical text would merge into one group, with the later body replacing the earlier.
     */
    private void prepareListData() {
        mData = new LinkedHashMap<String, List<String>>();

        List<String> texts = new ArrayList<String>();
        texts.add(this.getResources().getText(R.string.help_text_1).toString());
        mData.put(this.getResources().getText(R.string.help_header_1).toString(), texts);
        texts = new ArrayList<String>();
        texts.add(this.getResources().getText(R.string.help_text_2).toString());
        mData.put(this.getResources().getText(R.string.help_header_2).toString(), texts);
        texts = new ArrayList<String>();
        texts.add(this.getResources().getText(R.string.help_text_3).toString());
        mData.put(this.getResources().getText(R.string.help_header_3).toString(), texts);
        texts = new ArrayList<String>();
        texts.add(this.getResources().getText(R.string.help_text_4).toString());
        mData.put(this.getResources().getText(R.string.help_header_4).toString(), texts);
        texts = new ArrayList<String>();
        texts.add(this.getResources().getText(R.string.help_text_5).toString());
        mData.put(this.getResources().getText(R.string.help_header_5).toString(), texts);

    }

    @Override
    public void onClick(View v) {
        MiscUtils.playButtonClickSound();
        if (v.getId() == R.id.btn_library) {
            // Starts a new start screen on top without finishing this one, unlike btn_back, which
            // just closes help.
            startActivity(new Intent(this, StartScreenActivity.class));
        } else if (v.getId() == R.id.btn_back) {
            this.finish();
        }
    }
}
