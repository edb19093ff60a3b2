package com.pelnenia.pelnenia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.quavonix.adapters.SectionedListAdapter;
import com.quavonix.database.modelobjects.QueryParam;
import com.pelnenia.pelnenia.article.ArticleGridFragment.FeedType;
import com.pelnenia.pelnenia.cells.FavoriteCell;
import com.pelnenia.pelnenia.database.modelobjects.Settings;
import com.google.gson.internal.LinkedTreeMap;

import java.util.Arrays;
import java.util.List;

public class SettingsListAdapter extends SectionedListAdapter<FavoriteCell> {

    Context context;
    LayoutInflater inflater;
    public FeedType mode = FeedType.Setting;
    public String searchText;
    public Settings selectedSetting;
    public Settings selectedGroup;

    public SettingsListAdapter(Context context, LayoutInflater inflater) {
        this.context = context;
        this.inflater = inflater;
    }

    public void loadSettings() {

        LinkedTreeMap<String, Object> sections = new LinkedTreeMap<String, Object>();
        if (mode == FeedType.Setting && selectedGroup != null) {
            // Group names are matched with spaces removed and lowercased, e.g. "Top Teams" looks
            // up settingsGroup "secondarynav_topteams".
            String groupName = selectedGroup.name.replace(" ", "").toLowerCase();
            List<Settings> settings = new Settings()
                    .query(Arrays.asList(new QueryParam("sortOrder", true)),
                            "lower(settingsGroup) == \"secondarynav_" + groupName + "\"");
            // May be null, in which case the "All" section holds a single null row that bindHolder
            // binds as an empty cell.
            Settings selected = pickSelectedSetting();
            sections.put("All", Arrays.asList(selected));
            sections.put("Settings", settings);
            setSections(sections);
        } else {
            // Any mode other than Setting, or no selected group, clears the list.
            setItems(null);
        }
    }

    private Settings pickSelectedSetting() {
        if (selectedGroup != null) {
            // Returns the group itself only when it has no secondary nav entry; otherwise the
            // "All" row is null.
            Settings selected = selectedGroup.findSecondaryNav();
            if (selected != null) {
                return null;
            } else {
                return selectedGroup;
            }
        } else {
            return null;
        }
    }

    @Override
    public View createView(int position, int section, View recyclableView) {
        return FavoriteCell.inflate(inflater);
    }

    @Override
    public FavoriteCell createHolder(int position, int section, View view) {
        return FavoriteCell.create(view, false, context);
    }

    @Override
    public void bindHolder(int position, int section, int row, FavoriteCell holder, View view) {

        if (section == 1) {
            Settings setting = (Settings)getItem(position);
            holder.bind(setting,
                    selectedSetting == setting && (searchText == null || searchText.isEmpty()),
                    null,
                    context,
                    view);

        } else {
            Object rowItem = getItem(position);
            if (rowItem instanceof Settings) {
                Settings setting = (Settings)rowItem;
                holder.bind(setting,
                        (selectedSetting == setting || selectedSetting == null) && (searchText == null || searchText.isEmpty()),
                        null,
                        context,
                        view);
            } else {
                holder.bind(null, searchText == null || searchText.isEmpty(), null, context, view);
            }
        }

        // Appends to whatever description bind set, so the bind call must run first.
        view.setContentDescription(view.getContentDescription() + " Right Menu Cell");
    }
}
