/*
 * Shows the settings screen as a three-section list: entries from the local "settings" group, a
 * blank spacer, and a version footer. loadSettings() rebuilds these sections from the local store.
 * It runs on create, when a "SettingsUpdatedNotification" broadcast arrives while settings are not
 * yet loaded, and after a pull-to-refresh fetch succeeds. The default-URL entry shows a
 * push-notification switch. Tapping any other entry with a well-formed URL opens it in a
 * BrowserFragment. getRequestLog() supplies the settings URL to the inherited request dialog.
 */
package com.pelnenia.pelnenia.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.quavonix.adapters.SectionedListAdapter;
import com.quavonix.adapters.CellHolder;
import com.quavonix.database.modelobjects.QueryParam;
import com.pelnenia.pelnenia.AppDelegate;
import com.pelnenia.pelnenia.activities.LeftMenuActivity;
import com.pelnenia.pelnenia.api.WebServiceHelper;
import com.pelnenia.pelnenia.database.modelobjects.Settings;
import com.pelnenia.pelnenia.base.ScrollStateFragment;
import com.pelnenia.pelnenia.helpers.ColorUtils;
import com.pelnenia.pelnenia.helpers.ImageLoader;
import com.pelnenia.pelnenia.helpers2.Analytics;
import com.pelnenia.pelnenia.helpers2.FontLoader;
import com.pelnenia.pelnenia.push.PushManager;
import com.pelnenia.raptorsrapture.R;
import com.google.gson.internal.LinkedTreeMap;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The settings fragment is part of the left menu. It lists the settings entries, opens an
 * embedded browser for an entry's page, and lets the user toggle push notifications.
 */
public class SettingsFragment extends ScrollStateFragment implements SwipeRefreshLayout.OnRefreshListener,AdapterView.OnItemClickListener {
    
    SwipeRefreshLayout refreshLayout;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings,null);

        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.settings_refreshControl);
        refreshLayout.setOnRefreshListener(this);

        // The adapter is a field initializer, so it already exists and can take sections before it
        // is attached to the list.
        loadSettings();
        
        // Assigning the inherited listView here lets ScrollStateFragment restore the scroll
        // position in onActivityCreated.
        listView = (ListView) v.findViewById(R.id.settings_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        
        return v;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        Analytics.trackScreen("Settings");
        LeftMenuActivity menuActivity = (LeftMenuActivity) getActivity();
        menuActivity.setActionBarTitleRes(R.string.fragment_settings);

        // Listens for updates only while the settings are not loaded yet. Unregistering in onPause() is
        // done every time either way.
        if (!WebServiceHelper.getInstance().settingsLoaded) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(settingsReceiver,new IntentFilter("SettingsUpdatedNotification"));
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(settingsReceiver);
    }
    
    /**
     * A broadcast only triggers a re-read of local data; it starts no network fetch.
     */
    private BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadSettings();
        }
    };

    /**
     * Section numbers follow the insertion order in loadSettings(): 0 is the entries, 1 the
     * spacer, 2 the footer. Changing that order means updating every section check below.
     */
    private SectionedListAdapter adapter = new SectionedListAdapter() {
        
        @Override
        public boolean isSectioned() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            // The footer section is not clickable
            return getIndexPath(position).section != 2;
        }

        @Override
        public View createView(int position, int sectionHeader, View convertView) {
            
            // Section 1 is a blank spacer with no holder, so createHolder returns null for it.
            if (sectionHeader == 0)
                return SettingsFragment.this.getActivity().getLayoutInflater().inflate(R.layout.cell_settings, null);
            else if (sectionHeader == 1)
                return new View(AppDelegate.getAppContext());
            else
                return SettingsFragment.this.getActivity().getLayoutInflater().inflate(R.layout.cell_version_footer, null);
        }

        @Override
        public CellHolder createHolder(int position, int sectionHeader, View convertView) {

            if (sectionHeader == 0) {
                
                final CellViewHolder holder = new CellViewHolder();
                holder.iconView = (ImageView) convertView.findViewById(R.id.cell_settings_icon);
                holder.titleView = (TextView) convertView.findViewById(R.id.cell_settings_title);
                holder.disclosureView = (ImageView) convertView.findViewById(R.id.cell_settings_disclosure);
                holder.notificationSwitch = (Switch) convertView.findViewById(R.id.cell_notification_switch);
                // The switch thumb is tinted with the main color, and its track with a darkened
                // version of it.
                holder.notificationSwitch.getThumbDrawable().setColorFilter(SettingsFragment.this.getActivity().getResources().getColor(R.color.main), PorterDuff.Mode.MULTIPLY);
                holder.notificationSwitch.getTrackDrawable().setColorFilter(ColorUtils.darken(SettingsFragment.this.getActivity().getResources().getColor(R.color.main)), PorterDuff.Mode.SRC_IN);
                holder.iconView.setColorFilter(SettingsFragment.this.getActivity().getResources().getColor(R.color.main),PorterDuff.Mode.SRC_IN);
                holder.disclosureView.setColorFilter(SettingsFragment.this.getActivity().getResources().getColor(R.color.main), PorterDuff.Mode.SRC_IN);
                holder.titleView.setTypeface(FontLoader.getOswaldLight(SettingsFragment.this.getActivity()));
                
                return holder;
            }
            else if (sectionHeader == 2) {
                FooterViewHolder holder = new FooterViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.cell_version_footer_title);
                holder.titleView.setTextColor(SettingsFragment.this.getActivity().getResources().getColor(R.color.main));
                holder.titleView.setTypeface(FontLoader.getOswaldLight(SettingsFragment.this.getActivity()));
                holder.titleView.setTextSize(18.0f);
                return holder;
            }
            // The spacer gets no holder, and bindHolder has no branch for section 1.
            return null;
        }

        @Override
        public void bindHolder(int position, int sectionHeader, int sectionPosition, CellHolder viewHolder, View view) {
            if (sectionHeader == 0) {
                CellViewHolder holder = (CellViewHolder) viewHolder;
                // Section 0 rows are the Settings objects returned by the query in loadSettings().
                Settings setting = (Settings) getItem(position);
                // The default-URL entry gets the notification toggle instead of a disclosure
                // arrow. onItemClick also skips it, so tapping the row opens nothing.
                if (setting.isDefaultUrl()) {
                    holder.notificationSwitch.setVisibility(View.VISIBLE);
                    holder.disclosureView.setVisibility(View.GONE);
                    holder.notificationSwitch.setChecked(PushManager.getInstance().isNotificationsEnabled());
                    holder.notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // The toggle writes straight to PushManager, with no confirmation or
                            // local copy.
                            PushManager.getInstance().setNotificationsEnabled(isChecked);
                        }
                    });
                }
                else {
                    holder.notificationSwitch.setVisibility(View.GONE);
                    holder.disclosureView.setVisibility(View.VISIBLE);
                }
                holder.titleView.setText(setting.name);
                // Clears any icon left from a recycled row before loading this entry's logo.
                holder.iconView.setImageDrawable(null);
                ImageLoader.loadIcon(setting.logo, false, holder.iconView, SettingsFragment.this.getActivity());
            }
            else if (sectionHeader == 2) {
                FooterViewHolder holder = (FooterViewHolder) viewHolder;
                // The version name and build number are fixed values formatted into the
                // settings_version string.
                holder.titleView.setText(String.format(SettingsFragment.this.getActivity().getString(R.string.settings_version), "5.2.4", 1229));
            }
        }
    };

    private static class CellViewHolder implements CellHolder {
        public ImageView iconView;
        public TextView titleView;
        public ImageView disclosureView;
        public Switch notificationSwitch;
    }

    private static class FooterViewHolder implements CellHolder {
        public TextView titleView;
    }
    
    private void loadSettings() {
        // Gson's LinkedTreeMap iterates in insertion order, which fixes the section indices the
        // adapter checks.
        Map sections = new LinkedTreeMap<>();
        // Selects entries whose settingsGroup, lowercased, equals "settings", ordered by
        // sortOrder.
        sections.put("Settings", new Settings().query(Arrays.asList(new QueryParam("sortOrder", true)), "lower(settingsGroup) == \"settings\""));
        // One placeholder item gives the spacer section exactly one row; the footer below gets one
        // the same way.
        sections.put("Spacer", Arrays.asList("Spacer"));
        sections.put("Footer", Arrays.asList("Footer"));
        adapter.setSections(sections);
    }

    @Override
    public void onRefresh() {
        // Remove receiver before reloading
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(settingsReceiver);
        // On success the list is rebuilt from local data and the spinner stops. On failure the
        // spinner stops, and the alert is picked by the timeout flag: a timeout message or a
        // general refresh error.
        WebServiceHelper.getInstance().loadSettings(new WebServiceHelper.SettingsCallback() {
            @Override
            public void onSettingsLoaded() {
                loadSettings();
                refreshLayout.setRefreshing(false);
            }
            @Override
            public void onFailure(boolean isTimeout) {
                refreshLayout.setRefreshing(false);
                if (isTimeout)
                    AppDelegate.showAlert(R.string.global_timeout_title,R.string.global_timeout_message,getActivity());
                else
                    AppDelegate.showAlert(R.string.settings_refresh_error_title,R.string.settings_refresh_error_message,getActivity());
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Only rows in section 0 can open anything; the footer is disabled and the spacer is
        // ignored.
        if (adapter.getIndexPath(position).section == 0) {
            Settings setting = (Settings) adapter.getItem(position);
            if (!setting.isDefaultUrl()) {
                try {
                    // Only open entries with a valid URL
                    new URL(setting.buildAppUrl());
                    // The URL object is built only to check the address; a malformed one makes the
                    // tap do nothing.
                    BrowserFragment fragment = new BrowserFragment();
                    fragment.setting = setting;
                    // Replaces the fragment container and adds the change to the back stack, so
                    // back returns to this list.
                    showFragment(fragment,"Browser");
                } catch (MalformedURLException e) {
                    // Do nothing
                }
            }
        }
    }

    /**
     * Returns one "Settings URL" entry, or an empty list when no URL can be built, in which case
     * the dialog does not appear.
     */
    @Override
    public List<HashMap<String, String>> getRequestLog() {
        // Log request
        List<HashMap<String,String>> requests = new ArrayList<>();
        String settingsUrl = WebServiceHelper.getInstance().buildSettingsUrl();
        if (settingsUrl != null) {
            HashMap<String,String> settingsRequest = new HashMap<>();
            settingsRequest.put("Settings URL", settingsUrl);
            requests.add(settingsRequest);
        }
        return requests;
    }
}
