/*
 * Pops up a list just below an anchor view and reports the tapped row to a listener before closing
 * itself. The constructor adds up the anchor's offsets through its parent chain until it reaches
 * the ancestor whose id is parentId, and uses that sum as the window's top-left position.
 */
package com.box.satrizon.iotshomeplus.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.box.satrizon.iotshomeplus.R;

public class ListPopupDialog extends Dialog {
	
	private Context context;
	
	private ListView listView;
	
	/** 点击ListItem回调接口*/
	public interface ItemSelectedListener {
		void OnItemSelected(int position);
	}

	private ItemSelectedListener itemListener;
	
	/**
	 * 列表选择弹出窗口
	 * @param anchorView 锚点View，也就是列表选择弹出框会在该View的底部出现
	 * @param listAdapter 弹出框列表适配器
	 */
	@SuppressLint({ "RtlHardcoded", "InflateParams" })
	public ListPopupDialog(Context context, View anchorView, int parentId, ListAdapter listAdapter) {
		super(context, R.style.dialogRestore);
		this.context = context;
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		Window window = getWindow();
		WindowManager.LayoutParams windowParams = window.getAttributes();
		// Top-left gravity makes windowParams.x and y offsets from the window's top-left corner.
		window.setGravity(Gravity.LEFT | Gravity.TOP);
		
		// 计算锚点控件相对于Dialog的位移
		int x = anchorView.getLeft();
		int y = anchorView.getBottom();
		View linearlayout = ((View)anchorView.getParent());
		// Adds each ancestor's left and top until the one with parentId, whose own offset is not
		// added. Example: anchor left 10 and bottom 40, inside a parent at left 20 and top 100
		// whose parent has parentId, gives x = 30 and y = 140. With no match, the sum runs to the
		// top of the view tree.
		while (linearlayout != null) {
            if (linearlayout.getId() == parentId) {
            	break;
            }

            x += linearlayout.getLeft();
            y += linearlayout.getTop();

            linearlayout = linearlayout.getParent() instanceof View
            		? (View)linearlayout.getParent() : null;
		}
		
		windowParams.x = x;
		windowParams.y = y;
		
		LayoutInflater inflater = LayoutInflater.from(this.context);
		this.setContentView(inflater.inflate(
				R.layout.dialog_common_listview, null, false));
		
		listView = (ListView) this.findViewById(R.id.listviewMain_dialog_common_listview);

		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (itemListener != null) {
					itemListener.OnItemSelected(position);
				}

				// Dismisses after each tap, even when no listener is set.
				ListPopupDialog.this.dismiss();
			}
		});
	}

	/**
	 * ListItem点击监听器
	 */
	public void setItemSelectedListener(ItemSelectedListener listener) {
		this.itemListener = listener;
	}
}
