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
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.BookImageView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Multi-select picker over the shelf. Books already on the target list (keyed by collectId) are
 * locked and shown as added; the others carry a check box.
 */
public class AddBookFormShelfAdapter extends RecyclerArrayAdapter<CollectBook> {

    /**
     * The selection keyed by collectId, in the order the books were chosen.
     */
    private LinkedHashMap<String, CollectBook> selectedBooks = new LinkedHashMap<>();
    private Map<String, Book> existingBooks = new HashMap<>();
    private String addedText;

    public AddBookFormShelfAdapter(Context context) {
        super(context);
        addedText = ResourceUtils.getString(R.string.element_fixate_select_txt);
    }

    @Override
    protected int itemViewType(int position) {
        return 0;
    }

    @Override
    public ArrayViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new ArrayViewHolder<CollectBook>(parent, R.layout.item_search_result_list_view) {
            @Override
            public void setData(CollectBook model) {
                super.setData(model);
                BookImageView pic = (BookImageView) holder.getView(R.id.item_simple_book_image);
                if (model.getFileType() == 1) {
                    ImageLoader.displayImage(model.getIcon(), pic, R.drawable.import_book_deafault);
                } else {
                    ImageLoader.load(model.getIcon(), pic);
                }
                holder.setText(R.id.item_simple_book_name_txt, model.getName());
                holder.setText(R.id.item_simple_book_type_txt, model.getBookType() + " | " + model.getAuthor());
                holder.setText(R.id.item_simple_book_simple_info_txt, model.getDesc());
                holder.getView(R.id.item_book_shelf_edit_image).setVisibility(View.GONE);
                TextView chooseView = (TextView) holder.getView(R.id.tv_choose);
                View chooseImage = holder.getView(R.id.cb_choose);
                if (existingBooks.containsKey(model.getCollectId())) {
                    chooseView.setText(addedText);
                    chooseView.setVisibility(View.VISIBLE);
                    chooseImage.setVisibility(View.GONE);
                } else {
                    chooseView.setVisibility(View.GONE);
                    chooseImage.setVisibility(View.VISIBLE);
                    chooseImage.setSelected(selectedBooks.containsKey(model.getCollectId()));
                }
            }
        };
    }

    /**
     * The books already on the target list, keyed by book id (= collectId for shelf books).
     */
    public void setExistingBooks(Map<String, Book> books) {
        existingBooks = books;
    }

    /**
     * Selects or unselects the book at that data position and returns the selection size.
     */
    public int toggleSelect(int position) {
        CollectBook book = getItem(position);
        if (selectedBooks.remove(book.getCollectId()) == null) {
            selectedBooks.put(book.getCollectId(), book);
        }
        notifyItemChanged(getHeaderCount() + position);
        return selectedBooks.size();
    }

    public Map<String, CollectBook> getSelectedBooks() {
        return selectedBooks;
    }

    /**
     * Empties the selection; the caller notifies.
     */
    public void clearSelected() {
        selectedBooks.clear();
    }
}
