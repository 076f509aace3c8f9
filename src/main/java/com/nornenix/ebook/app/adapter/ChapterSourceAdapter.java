/*
 * Lists alternative chapter sources as numbered rows, all using one layout and one view type. Each
 * bind formats the title from the holder's current adapter position, so the number follows the
 * row's place in the list rather than anything stored in the item.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.view.ViewGroup;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.rv.ArrayViewHolder;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.bean.ChapterSource;
import com.nornenix.ebook.app.utils.ResourceUtils;

public class ChapterSourceAdapter extends RecyclerArrayAdapter<ChapterSource> {

    public ChapterSourceAdapter(Context context) {
        super(context);

    }

    @Override
    protected int itemViewType(int position) {
        // Single view type, since every source row uses the same layout.
        return 0;
    }

    @Override
    public ArrayViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new ArrayViewHolder<ChapterSource>(parent, R.layout.item_change_source_layout) {

            @Override
            public void setData(ChapterSource data) {
                super.setData(data);
                // The title is formatted from two arguments: the row's position plus one followed
                // by ".", and the source's web name.
                String title = ResourceUtils.getFormatString(R.string.book_change_source_title_txt, String.valueOf(getAdapterPosition() + 1) + ".", data.getWebName());
                holder.setText(R.id.item_source_title_txt, title);
            }
        };
    }
}
