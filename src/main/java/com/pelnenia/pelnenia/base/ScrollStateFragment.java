/*
 * Saves and restores the scroll position of whichever list or grid a subclass assigns, through the
 * "index" and "top" bundle keys. The subclass must assign listView or gridView in onCreateView,
 * because the restore in onActivityCreated runs after that. Also gives subclasses a helper that
 * swaps in another fragment and pushes the change on the back stack.
 */
package com.pelnenia.pelnenia.base;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ListView;

import com.pelnenia.raptorsrapture.R;
import com.github.ksoichiro.android.observablescrollview.ObservableGridView;

public class ScrollStateFragment extends ApiRequestsFragment {
    
    public ListView listView;
    public ObservableGridView gridView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // If no position was saved, index defaults to -1.
            int index = savedInstanceState.getInt("index", -1);
            int top = savedInstanceState.getInt("top", 0);
            
            if (listView != null)
                listView.setSelectionFromTop(index,top);
            
            // The grid's position is restored only on API level 21 or higher.
            if (gridView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                gridView.setSelectionFromTop(index,top);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        
        int index = 0;
        int top = 0;
        
        if (listView != null) {
            index = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            // top is the pixel offset of the first visible child, or 0 when nothing is laid out
            // yet.
            top = (v == null) ? 0 : v.getTop();
        }
        
        // If both views are set, the grid's values overwrite the list's.
        if (gridView != null) {
            index = gridView.getFirstVisiblePosition();
            View v = gridView.getChildAt(0);
            top = (v == null) ? 0 : v.getTop();
        }
        
        outState.putInt("index",index);
        outState.putInt("top",top);
    }
    
    public void showFragment(Fragment fragment, String tag) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, tag);
        transaction.addToBackStack(null);
        // This commit may run after state has been saved; the transaction can then be lost if the
        // activity is recreated.
        transaction.commitAllowingStateLoss();
    }
}
