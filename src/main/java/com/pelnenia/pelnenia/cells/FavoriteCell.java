/*
 * Binds one row of a favorites list. inflate builds the row view from the cell_favorites layout,
 * create looks up its title, icon, selection bar and icon backdrop once and applies the Oswald
 * Light face, and bind fills those cached views for each item. Because a row's views are reused
 * across bind calls, bind sets or resets each color, visibility and image it may have changed
 * before applying the new item.
 */
package com.pelnenia.pelnenia.cells;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavonix.adapters.CellHolder;
import com.pelnenia.pelnenia.helpers.ImageLoader;
import com.pelnenia.pelnenia.database.modelobjects.Settings;
import com.pelnenia.pelnenia.helpers2.FontLoader;
import com.pelnenia.raptorsrapture.R;

public class FavoriteCell implements CellHolder {
    public TextView title;
    public ImageView icon;
    public View selectedIndicator;
    public View iconBackground;

    static public View inflate (LayoutInflater inflater){
        // A null root means the layout params of the layout's root element are not generated until
        // the caller attaches the view to a parent.
        return inflater.inflate(R.layout.cell_favorites, null);
    }

    /**
     * parent must be a view inflated from cell_favorites; otherwise findViewById returns null and
     * the setTypeface call throws.
     */
    static public FavoriteCell create(View parent, Boolean forceCenter, Context context){
        FavoriteCell cell = new FavoriteCell();

        cell.icon = (ImageView)parent.findViewById(R.id.cell_team_icon);
        cell.title = (TextView)parent.findViewById(R.id.cell_team_title);
        cell.selectedIndicator = parent.findViewById(R.id.cell_team_selected);
        cell.iconBackground = parent.findViewById(R.id.cell_team_icon_background);
        cell.title.setTypeface(FontLoader.getOswaldLight(context));

        return cell;
    }

    public void bind (Settings settings, Boolean selected, String label, Context context, View containerView){

        // Set Selected State
        if (selected) {
            // A selected row gets one color on the title, the indicator bar and the icon, where
            // SRC_IN keeps the icon's shape and replaces its colors.
            int color = context.getResources().getColor(R.color.settings);
            title.setTextColor(color);
            selectedIndicator.setBackgroundColor(color);
            selectedIndicator.setVisibility(View.VISIBLE);
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        else {
            // Set to defaults
            title.setTextColor(context.getResources().getColor(R.color.main));
            selectedIndicator.setVisibility(View.INVISIBLE);
            icon.setColorFilter(context.getResources().getColor(R.color.main), PorterDuff.Mode.SRC_IN);
        }

        // Always clear the background color and src image
        iconBackground.setBackgroundColor(Color.TRANSPARENT);
        // Clearing before the asynchronous load stops a reused row from showing the previous
        // item's icon while the new one loads, or when settings is null.
        icon.setImageDrawable(null);

        if (settings != null) {

            // Set the title
            if (label != null){
                // With a label, the title is the favorites_all format filled with the settings
                // name; without one it is the bare name.
                title.setText(String.format(context.getString(R.string.favorites_all), settings.name));
            } else {
                title.setText(settings.name);
            }

            // Asynchronously set the icon image
            ImageLoader.loadIconWithBackground(settings.logo, false, icon, null, context);
        } else {

            if (label != null){
                title.setText(String.format(context.getString(R.string.favorites_all), label));
            } else {
                title.setText("");
            }
        }

        // Set the content description from the cell's title for
        // ease of access
        containerView.setContentDescription(title.getText());
    }
}
