/*
 * Shows a PopupWindow holding a ListView of the items' titles, anchored below a view. A tap
 * dismisses the popup and then reports the position. Each dismissal, whether by a choice or an
 * outside touch, also calls onDismiss.
 */
package com.nornenix.ebook.app.widget.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * Drop-down list of titles under an anchor view; a choice closes it.
 */
public class ListPopupMenu extends PopupWindow {

    /**
     * Passed to showAsDropDown; 0 until setGravity is called.
     */
    private int gravity;

    /**
     * @param showDivider      lines between the entries
     * @param outsideTouchable a touch outside closes the menu
     */
    public ListPopupMenu(Context context, List<MenuItemData> items, final ItemClickListener listener,
                         boolean showDivider, boolean outsideTouchable) {
        super(context);
        List<String> titles = new ArrayList<>();
        for (MenuItemData item : items) {
            // Titles are added in list order, so the reported position indexes the items list.
            titles.add(item.getTitle());
        }
        ListView listView = new ListView(context);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, titles));
        if (!showDivider) {
            listView.setDivider(null);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissing first means onDismiss runs before onItemClick for a chosen entry.
                dismiss();
                listener.onItemClick(parent, view, position, id);
            }
        });
        setContentView(listView);
        // Only the height is set to wrap the content; the width stays whatever PopupWindow uses by
        // default.
        setHeight(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        setOutsideTouchable(outsideTouchable);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                listener.onDismiss();
            }
        });
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void show(View anchor) {
        showAsDropDown(anchor, 0, 0, gravity);
    }

    public interface ItemClickListener {
        void onItemClick(AdapterView<?> parent, View view, int position, long id);

        void onDismiss();
    }
}
