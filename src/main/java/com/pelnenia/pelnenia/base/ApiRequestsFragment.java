/*
 * Lists request details from getRequestLog() in a dialog and copies a tapped entry's value to the
 * clipboard. Each map entry becomes one row shown as "key: value". Subclasses override
 * getRequestLog() to supply entries. The base version returns null, so the dialog appears only for
 * subclasses that return a non-empty list.
 */
package com.pelnenia.pelnenia.base;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.pelnenia.raptorsrapture.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ApiRequestsFragment extends Fragment {
    
    public void showRequestsDialog() {
        
        List<HashMap<String,String>> requests = getRequestLog();
        
        // A null or empty log shows no dialog at all.
        if (requests != null && requests.size() > 0) {
            final List<CharSequence> items = new ArrayList<>();
            // Kept in step with items, so the tapped index `which` finds the bare value without
            // the "key: " prefix.
            final List<String> values = new ArrayList<>();
            for(HashMap<String,String> dic : requests) {
                // A map with several keys adds several rows, in HashMap iteration order rather
                // than insertion order.
                for (String key : dic.keySet()){
                    items.add(key + ": " + dic.get(key));
                    values.add(dic.get(key));
                }
            }
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            builder.setTitle("API Requests");
            builder.setNegativeButton(R.string.global_cancel,null);
            // Tapping an item copies its value to the clipboard
            builder.setItems(items.toArray(new CharSequence[items.size()]),new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ClipboardManager clipboard = (ClipboardManager) ApiRequestsFragment.this.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("text",values.get(which));
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(ApiRequestsFragment.this.getActivity(),"Copied To Clipboard ",Toast.LENGTH_SHORT).show();
                }
            });
            
            AlertDialog dialog = builder.create();
            // Only the cancel button or the back key closes the dialog, so a stray tap outside it
            // does not dismiss it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * With this null default, showRequestsDialog does nothing unless a subclass overrides this
     * method.
     */
    public List<HashMap<String,String>> getRequestLog() {
        return null;
    }
}
