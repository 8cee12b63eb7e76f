/*
 * Shows a string array as a single-column list in a title-less modal dialog. Tapping a row reports
 * its array index to an optional listener and then closes the dialog. The listener is looked up at
 * tap time, so it can be set after construction, and the dialog closes even when none is set.
 */
package com.box.satrizon.widget.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.box.satrizon.iotshomeplus.R;

/**
 * List Dialog here
 */

public class ListDialog extends Dialog {
    private Context context;

    /**
     * index is the tapped row's position, which is also its position in the items array given to
     * the constructor.
     */
    public interface OnItemSelectedListener {
        void OnItemSelected(int index);
    }

    private ListView listView;
    private OnItemSelectedListener listener;

    @SuppressLint({"RtlHardcoded", "InflateParams"})
    public ListDialog(Context context, String[] items) {
        super(context, R.style.dialogRestore);

        // set context
        this.context = context;

        // basic
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Inflated with no parent, hence the InflateParams suppression; setContentView attaches
        // it.
        View view = LayoutInflater.from(this.context).inflate(R.layout.dialog_common_listview, null, false);
        setContentView(view);

        listView = (ListView)findViewById(R.id.listviewMain_dialog_common_listview);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.context,
                android.R.layout.simple_list_item_1, items);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.OnItemSelected(position);
                }

                // dismiss
                dismiss();
            }
        });
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }
}
