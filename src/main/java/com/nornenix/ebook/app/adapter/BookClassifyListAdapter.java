/*
 * Binds books into a single-type list of rows showing cover, name, a "category | author" line,
 * description and an optional score. The score suffix is read once in the constructor and appended
 * on each bind. Each group of view updates sits in its own try block, so a failure in one (for
 * example a cover load error) is printed and the remaining fields are still filled.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.rv.ArrayViewHolder;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.app.ImageLoader;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.BookImageView;

public class BookClassifyListAdapter extends RecyclerArrayAdapter<Book> {

    /**
     * 评分后缀
     */
    private String scoreSuffix;

    public BookClassifyListAdapter(Context context) {
        super(context);
        scoreSuffix = ResourceUtils.getString(R.string.book_detail_score_txt);
    }

    @Override
    protected int itemViewType(int position) {
        // Every row uses the same layout, so one view type is enough.
        return 0;
    }

    @Override
    public ArrayViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new ArrayViewHolder<Book>(parent, R.layout.item_simple_book_list_view) {

            @Override
            public void setData(Book data) {
                super.setData(data);
                try {
                    ImageLoader.load(data.getImg(), (BookImageView) holder.getView(R.id.item_simple_book_image));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    holder.setText(R.id.item_simple_book_name_txt, data.getName());
                    // Category and author are joined by two spaces, a bar and two spaces, e.g.
                    // category C and author A give "C  |  A".
                    holder.setText(R.id.item_simple_book_type_txt, data.getCName() + "  |  " + data.getAuthor());
                    holder.setText(R.id.item_simple_book_simple_info_txt, data.getDesc());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    TextView scoreTxt = (TextView) holder.getView(R.id.item_simple_book_score_txt);
                    // A score of exactly zero hides the view. Both branches set the visibility, so
                    // a recycled row never keeps the previous book's score.
                    if (data.getScore() != 0.0f) {
                        scoreTxt.setText(String.valueOf(data.getScore()) + scoreSuffix);
                        scoreTxt.setVisibility(View.VISIBLE);
                    } else {
                        scoreTxt.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }
}
