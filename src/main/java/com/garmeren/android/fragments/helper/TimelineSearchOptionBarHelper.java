/*
 * Builds a filter bar of option selectors from an event's transfer info and turns each filter
 * change into a search string plus sort parameters for a listener. The constructor links the bar
 * and menu panel to each other and sends every filter change to handleQuery. setEvent must have
 * been called before any filter change, since handleQuery reads the event's ID and type.
 */
package com.garmeren.android.fragments.helper;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Event;
import com.garmeren.android.widget.optionfilter.OptionFilterBar;
import com.garmeren.android.widget.optionfilter.OptionFilterConfig;
import com.garmeren.android.widget.optionfilter.OptionMenuPanel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TimelineSearchOptionBarHelper {

    private static final String TAG = TimelineSearchOptionBarHelper.class.getSimpleName();

    public FragmentActivity mActivity;
    private View contentView;
    private Event mEvent;

    private OnSearchClickListener mListener;

    private OptionFilterBar filterBar;
    private OptionMenuPanel menuPanel;
    /**
     * Indexes 0–4 match sField_1..sField_5 through config.index = i - 1; index 5 goes to the sort
     * branch in handleQuery, so "order" is never read.
     */
    private final String[] FIELDS = new String[]{"subtype","originalId","fromId","referenceId","photoId", "order"};

    public TimelineSearchOptionBarHelper(FragmentActivity activity, View root, OnSearchClickListener listener) {
        mActivity = activity;
        contentView = root;
        mListener = listener;
        filterBar = (OptionFilterBar) contentView.findViewById(R.id.search_option_layout);
        menuPanel = (OptionMenuPanel) contentView.findViewById(R.id.search_menu_layout);
        filterBar.setMenuPanel(menuPanel);
        menuPanel.setFilterBar(filterBar);
        filterBar.setListener(new OptionFilterBar.OnFilterListener() {
            @Override
            public void onFilter(int key, int value) {
                handleQuery(filterBar.getParameters());
            }
        });
    }

    public void setEvent(Event event) {
        mEvent = event;
        // The bar appears only when transfer info has dynActurl or sOrder; otherwise the whole
        // content view is hidden.
        if(mEvent.TransferInfo != null
                && (mEvent.hasTransferInfo("dynActurl")
                ||mEvent.hasTransferInfo("sOrder"))){
            List<OptionFilterConfig> configs = new ArrayList<>();
            // Checks sField_1 to sField_5; absent fields are skipped, so the configured indexes
            // can have gaps.
            for(int i = 1;i < 6;++i){
                if(mEvent.hasTransferInfo("sField_"+i)){
                    // Splits on a literal pipe, so "a|b" gives two options.
                    String[] values = mEvent.getTransferInfo("sField_"+i).split("\\|");
                    OptionFilterConfig config = new OptionFilterConfig();
                    config.index = i -1;
                    config.key = "sField_"+i;
                    config.values = values;
                    configs.add(config);
                }
            }
            if(mEvent.hasTransferInfo("sOrder")){
                String[] values = mEvent.getTransferInfo("sOrder").split("\\|");
                OptionFilterConfig config = new OptionFilterConfig();
                config.index = 5;
                config.key = "sOrder";
                config.values = values;
                configs.add(config);
            }
            filterBar.setData(configs);
            contentView.setVisibility(View.VISIBLE);
        }else{
            contentView.setVisibility(View.GONE);
        }
    }


    private void handleQuery(Map<Integer,Integer> query){
        if(mListener != null){
            List<NameValue> paras = NameValue.list();
            String keyword = ":";
            if(query.size() > 0){
                keyword += "@@";
            }
            // The bare prefix is sent when no field filter is chosen: ":" for an empty query, or
            // ":@@" when only a sort is set.
            String command = keyword;
            keyword += mEvent.isBriefcase() ? "event" : "chat";
            keyword += "://"+mEvent.ID +"?q=";
            boolean hasQuery = false;
            int index = 0;
            for(Integer i : query.keySet()){
                if(i < 5){
                    // The index counts field terms only, so a sort entry never adds " AND ".
                    if(index++ > 0){
                        keyword += " AND ";
                    }
                    hasQuery = true;
                    keyword += FIELDS[i]+"="+query.get(i);
                }else{
                    // index 5 holds the sort order selection
                    if(query.get(i) == 1){
                        paras.add(new NameValue("s",2));
                    }else if(query.get(i) == 2){
                        paras.add(new NameValue("s",8));
                    }
                }
            }

            if(hasQuery){
                mListener.doSearch(keyword,paras);
            }else{
                mListener.doSearch(command,paras);
            }
        }
    }



    public interface OnSearchClickListener {
        void doSearch(String query, List<NameValue> paras);
    }
}
