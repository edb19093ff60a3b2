package com.quavonix.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A list adapter over sections of items, laid out one after another without header rows. A list
 * position is turned into a section and a row of that section by getIndexPath. Rows are built by
 * createView and createHolder, and bound by bindHolder; the holder is kept as the view's tag, so
 * recycled rows are bound again directly.
 */
public abstract class SectionedListAdapter<H extends CellHolder> extends BaseAdapter {

    /**
     * View types reserved for sections when isSectioned is true. getViewTypeCount is read once,
     * when the adapter is set on the list, so the number is fixed. Sections from this index on are
     * not recycled.
     */
    private static final int MAX_SECTION_TYPES = 10;

    /**
     * Section and row of one list position; both are -1 for a position past the last row.
     */
    public static class IndexPath {
        public int section;
        public int row;
    }

    /**
     * One entry per section, in order; a null entry is a section without items.
     */
    private final List<List<?>> sections = new ArrayList<>();

    /**
     * The sections in the map's iteration order, so callers pass an insertion-ordered map. A null
     * value, or one that is not a list, is a section without items.
     */
    public void setSections( Map<String, Object> sections ) {
        this.sections.clear();
        if (sections != null) {
            for ( Object items : sections.values() ) {
                this.sections.add(items instanceof List ? (List<?>)items : null);
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * A single section holding items. Null leaves no sections at all.
     */
    public void setItems( List items ) {
        this.sections.clear();
        if (items != null) {
            this.sections.add(items);
        }
        this.notifyDataSetChanged();
    }

    /**
     * The size of the section's list, 0 when it is null. Subclasses may override it to show rows
     * that have no item; getItem then returns null for them.
     */
    public int getRowCount( int sectionId ) {
        // sectionId must be below the number of sections, or get throws.
        List<?> items = this.sections.get(sectionId);
        return items == null ? 0 : items.size();
    }

    @Override
    public int getCount() {
        int count = 0;
        for ( int section = 0; section < this.sections.size(); ++section ) {
            count += this.getRowCount(section);
        }
        return count;
    }

    /**
     * For example, with sections of 3 and 2 rows, position 4 is section 1, row 1. A position past
     * the last row gives section and row -1.
     */
    public IndexPath getIndexPath( int position ) {
        IndexPath indexPath = new IndexPath();
        indexPath.section = -1;
        indexPath.row = -1;
        int row = position;
        // A negative position ends the loop at once and keeps section and row -1.
        for ( int section = 0; section < this.sections.size() && row >= 0; ++section ) {
            int rowCount = this.getRowCount(section);
            if (row < rowCount) {
                indexPath.section = section;
                indexPath.row = row;
                break;
            }
            row -= rowCount;
        }
        return indexPath;
    }

    /**
     * Null for rows beyond the section's list, including every row of a null section.
     */
    @Override
    public Object getItem( int position ) {
        IndexPath indexPath = this.getIndexPath(position);
        if (indexPath.section < 0) {
            return null;
        }
        List<?> items = this.sections.get(indexPath.section);
        if (items == null || indexPath.row >= items.size()) {
            return null;
        }
        return items.get(indexPath.row);
    }

    @Override
    public long getItemId( int position ) {
        // Ids are positions, so they change whenever rows move.
        return position;
    }

    /**
     * True gives each section its own view type, so a row view is only recycled within its
     * section. Needed when createView builds different views per section.
     */
    public boolean isSectioned() {
        return false;
    }

    /**
     * Custom views take the type after the regular ones.
     */
    @Override
    public int getViewTypeCount() {
        // Not sectioned: 0 for regular rows, 1 for custom views. Sectioned: 0 to 9 for sections,
        // 10 for custom views.
        return this.isSectioned() ? MAX_SECTION_TYPES + 1 : 2;
    }

    @Override
    public int getItemViewType( int position ) {
        int section = this.getIndexPath(position).section;
        if (this.usesCustomView(position, section)) {
            // One type shared by custom views of every section.
            return this.getViewTypeCount() - 1;
        }
        if (!this.isSectioned()) {
            return 0;
        }
        // Rows of section 10 or later, or of a position past the last row, are never recycled.
        if (section < 0 || section >= MAX_SECTION_TYPES) {
            return IGNORE_ITEM_VIEW_TYPE;
        }
        return section;
    }

    /**
     * False so the list asks isEnabled for every row.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled( int position ) {
        // Every row is enabled unless a subclass overrides this.
        return true;
    }

    public abstract View createView( int position, int section, View recyclableView );

    /**
     * May return null for rows that need no binding; bindHolder then gets null.
     */
    public abstract H createHolder( int position, int section, View view );

    public abstract void bindHolder( int position, int section, int row, H holder, View view );

    /**
     * Builds the whole row for positions where usesCustomView is true. It gets no holder and no
     * bindHolder call.
     */
    public View createCustomView( int position, int section, View recyclableView ) {
        return null;
    }

    public boolean usesCustomView( int position, int section ) {
        return false;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {
        IndexPath indexPath = this.getIndexPath(position);
        if (this.usesCustomView(position, indexPath.section)) {
            // convertView here comes only from rows of the custom type, since they share that view
            // type.
            return this.createCustomView(position, indexPath.section, convertView);
        }

        View view;
        H holder;
        // Only a view built by this adapter carries a holder as its tag. Rows without a holder are
        // built again each time.
        if (convertView != null && convertView.getTag() instanceof CellHolder) {
            view = convertView;
            // With isSectioned false every section shares one view type, so a recycled holder must
            // suit rows of any section.
            holder = (H)convertView.getTag();
        } else {
            // createView gets convertView too, which may be a row built without a holder.
            view = this.createView(position, indexPath.section, convertView);
            holder = this.createHolder(position, indexPath.section, view);
            // createView must return a view; its tag is set at once.
            view.setTag(holder);
        }
        // Bound on every call, for new and recycled views alike, so bindHolder must reset
        // everything it sets.
        this.bindHolder(position, indexPath.section, indexPath.row, holder, view);
        return view;
    }
}
