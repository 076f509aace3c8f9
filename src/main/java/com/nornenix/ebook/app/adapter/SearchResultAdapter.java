/*
 * Binds search results as ad rows wrapping a native ad view, or as book rows whose trailing
 * control depends on manageMode. Outside manage mode, a book shows a plus icon, or the add text
 * when its id is in selectedIds, which syncCollectId fills by looking the book up on the shelf. In
 * manage mode, books listed in addedBooks show the select text and no click listener, while the
 * rest show a checkbox driven by selectedBooks, which toggleSelection flips. Ad views are kept so
 * the host can stop, pause, resume and destroy them together.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdManager;
import com.nornenix.ebook.app.ad.AdNativeItemView;
import com.nornenix.ebook.app.adapter.rv.ArrayViewHolder;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.app.ImageLoader;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.data.manager.BookShelfManager;
import com.nornenix.ebook.app.utils.AppConstants;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.BookImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SearchResultAdapter extends RecyclerArrayAdapter<Book> {
    /**
     * Books picked in manage mode, keyed by book id and kept in insertion order.
     */
    private LinkedHashMap<String, Book> selectedBooks = new LinkedHashMap<>();
    /**
     * Ids of books that count as already added; replaced as a whole by setAddedBooks.
     */
    private Map<String, Book> addedBooks = new HashMap<>();
    private List<AdNativeItemView> adViews = new ArrayList<>();

    private BookShelfManager collectRepository;
    /**
     * Key and value are both the collect id; only the keys are read, by the bind and by
     * isSelected.
     */
    private Map<String, String> selectedIds;
    private boolean manageMode;
    private String addText;
    private String selectText;

    public SearchResultAdapter(Context context, boolean manageMode) {
        super(context);
        selectedIds = new HashMap<String, String>();
        collectRepository = new BookShelfManager();
        this.manageMode = manageMode;
        selectText = ResourceUtils.getString(R.string.element_fixate_select_txt);
        addText = ResourceUtils.getString(R.string.element_fixate_add_txt);
    }

    @Override
    public ArrayViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        ArrayViewHolder<Book> viewHolder = null;
        // Type 2 comes from itemViewType for the ad marker id.
        if(2 == viewType){
            View contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_result_list_view, parent, false);
            // Each type-2 holder shows its own ad view; adViews keeps them all for the ad calls.
            final AdNativeItemView adView = new AdNativeItemView(getContext(), AdManager.getInstance().getSearchListAd(), contentView);
            adViews.add(adView);
            adView.setPlay(false);
            viewHolder = new ArrayViewHolder<Book>(adView){
                @Override
                public void setData(Book model) {
                    super.setData(model);
                    try {
                        // The ad is shown again on every bind. Outside manage mode it carries the
                        // plus icon; in manage mode it carries an unchecked checkbox. The null
                        // checks let the bind go on when one of these views is absent.
                        adView.show();
                        ImageView editImage = (ImageView) holder.getView(R.id.item_book_shelf_edit_image);
                        ImageView chooseImage = (ImageView)holder.getView(R.id.cb_choose);
                        TextView chooseView = (TextView)holder.getView(R.id.tv_choose);
                        if (!manageMode) {
                            if (editImage != null) {
                                editImage.setImageResource(R.drawable.search_plus);
                                editImage.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if(chooseView != null) {
                                chooseView.setVisibility(View.GONE);
                            }
                            if(chooseImage != null){
                                chooseImage.setVisibility(View.VISIBLE);
                                chooseImage.setSelected(false);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
        } else {
            viewHolder = new ArrayViewHolder<Book>(parent, R.layout.item_search_result_list_view) {
                @Override
                public void setData(Book model) {
                    super.setData(model);
                    // Cover and text sit in their own try, so a failure there does not skip the
                    // control state set in the next block.
                    try {
                        BookImageView pic = (BookImageView) holder.getView(R.id.item_simple_book_image);
                        ImageLoader.load(model.getImg(), pic);
                        holder.setText(R.id.item_simple_book_name_txt, model.getName());
                        holder.setText(R.id.item_simple_book_type_txt, model.getCName() + " | " + model.getAuthor());
                        holder.setText(R.id.item_simple_book_simple_info_txt, model.getDesc());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        ImageView editImage = (ImageView) holder.getView(R.id.item_book_shelf_edit_image);
                        ImageView chooseImage = (ImageView) holder.getView(R.id.cb_choose);
                        TextView chooseView = (TextView) holder.getView(R.id.tv_choose);
                        String id = model.getId();
                        if (!manageMode) {
                            editImage.setVisibility(View.VISIBLE);
                            // A book already on the shelf hides its icon and shows the add text
                            // instead.
                            if (selectedIds.containsKey(id)) {
                                editImage.setImageResource(R.drawable.search_select);
                                editImage.setVisibility(View.GONE);
                                chooseView.setText(addText);
                                chooseView.setVisibility(View.VISIBLE);
                            } else {
                                editImage.setImageResource(R.drawable.search_plus);
                                chooseView.setVisibility(View.GONE);
                            }
                        } else {
                            // A book in addedBooks shows the select text, hides the checkbox and
                            // has its click listener cleared.
                            if(addedBooks.containsKey(id)){
                                chooseView.setText(selectText);
                                chooseView.setVisibility(View.VISIBLE);
                                chooseImage.setVisibility(View.GONE);
                                holder.itemView.setOnClickListener(null);
                            } else {
                                chooseView.setVisibility(View.GONE);
                                chooseImage.setVisibility(View.VISIBLE);
                                if (selectedBooks.containsKey(id)) {
                                    chooseImage.setSelected(true);
                                } else {
                                    chooseImage.setSelected(false);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
        }
        return viewHolder;
    }

    /**
     * The same position is used for the data lookup and the redraw. Two results with the same id
     * share one selection entry.
     */
    public int toggleSelection(int position) {
        Book book = getItem(position);
        if (selectedBooks.containsKey(book.getId())) {
            selectedBooks.remove(book.getId());
        } else {
            selectedBooks.put(book.getId(), book);
        }
        notifyItemChanged(position);
        return selectedBooks.size();
    }

    public void clearSelection() {
        selectedBooks.clear();
        notifyDataSetChanged();
    }

    public Map<String, Book> getSelectedBooks(){
        // Returns the field itself, so callers see later changes and their own edits change the
        // selection.
        return selectedBooks;
    }

    /**
     * Looks the book up on the shelf by collectId, or by name and author when collectId is empty.
     * When collectId is empty and a book is found, that book's collect id is used and returned. A
     * found book is recorded in selectedIds; otherwise the id is removed. Example: empty id, book
     * found with id "x": returns "x" and marks it. On an exception, it logs and returns the id as
     * assigned so far.
     */
    public String syncCollectId(String collectId, String name, String author){
        try {
            CollectBook collectBook = null;
            if (!TextUtils.isEmpty(collectId)) {
                // 书籍自带bookId，使用bookId查询收藏book
                collectBook = collectRepository.getCollectBook(collectId);
            } else {
                // 书籍没有自带bookId，使用书名查询
                collectBook = collectRepository.findByNameAndAuthor(name, author);
            }
            if (TextUtils.isEmpty(collectId) && collectBook != null) {
                // 如果bookId为空，且查询到收藏中已存在的图书
                collectId = collectBook.getCollectId();
            }
            if (collectBook != null) {
                selectedIds.put(collectId, collectId);
            } else {
                selectedIds.remove(collectId);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return collectId;
    }

    /**
     * Reports shelf membership recorded by syncCollectId, not the manage-mode selection.
     */
    public boolean isSelected(String id) {
        return selectedIds.containsKey(id);
    }

    /**
     * Stores the given map as it is and does not redraw.
     */
    public void setAddedBooks(Map<String, Book> addedBooks) {
        this.addedBooks = addedBooks;
    }

    @Override
    protected int itemViewType(int position) {
        // 1 is the book row. Only the ad marker id gives 2, and a failed lookup falls back to 1.
        int viewType = 1;
        try {
            Book model = getItem(position);

            // 广告展示
            if (AppConstants.AD_ITEM_ID.equals(model.getId())) {
                viewType = 2;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return viewType;
    }

    /**
     * Each ad view is stopped with a null argument.
     */
    public void stopAds(){
        for (AdNativeItemView adView : adViews) {
            adView.stop(null);
        }
    }

    public void pauseAds(){
        for (AdNativeItemView adView : adViews) {
            adView.pause();
        }
    }

    public void resumeAds(){
        for (AdNativeItemView adView : adViews) {
            adView.resume();
        }
    }

    public void destroyAds(){
        for (AdNativeItemView adView : adViews) {
            adView.destroy();
        }
    }
}
