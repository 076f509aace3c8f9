/*
 * Binds books chosen for a new book list, each row showing cover, name, author, latest chapter or
 * category, and an editable intro. Typed intros are kept in introTexts keyed by book id rather
 * than in the views, so the text survives row recycling. Each bind restores the stored text and
 * attaches a fresh IntroTextWatcher that writes every change back into the map. setKeyword sets
 * the string matched against cover URLs for the label, and removeIntroText drops a book's stored
 * text.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.nornenix.ebook.app.adapter.base.BaseViewHolder;
import com.nornenix.ebook.app.app.ImageLoader;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.BookImageView;
import com.nornenix.ebook.app.widget.labelview.LabelView;

import java.util.HashMap;
import java.util.Map;

public class CreateBookListAdapter extends BaseRecyclerAdapter<Book> {

    /**
     * 简介文本
     */
    private Map<String, String> introTexts = new HashMap<>();

    /**
     * 作者前缀
     */
    private String authorPrefix;
    /**
     * 最新章节前缀
     */
    private String newestPrefix;
    /**
     * Compared against each cover URL in bindData; a null or empty keyword leaves the cover label
     * untouched.
     */
    private String keyword;

    public CreateBookListAdapter(Context context) {
        super(context);
        authorPrefix = ResourceUtils.getString(R.string.author_txt);
        newestPrefix = ResourceUtils.getString(R.string.newest_hint_txt);
    }


    @Override
    public int getLayoutId(int viewType) {
        return R.layout.item_create_booklist_view;
    }

    @Override
    public void bindData(BaseViewHolder holder, int position, final Book data) {
        LabelView coverLabel = (LabelView) holder.getView(R.id.item_cover_image);
        // The label shows only when the keyword and the cover URL contain one another; a book
        // without a cover URL hides it. With an empty keyword its visibility is left as it was.
        if (!TextUtils.isEmpty(keyword)) {
            // Example: keyword "abc" matches cover URL "xabcx", and it also matches cover "ab",
            // which lies inside the keyword.
            boolean isOk = data.getImg() != null && (keyword.contains(data.getImg()) || data.getImg().contains(keyword));
            coverLabel.setVisibility(isOk ? View.VISIBLE : View.GONE);
        }
        try {
            ImageLoader.load(data.getImg(), (BookImageView) holder.getView(R.id.item_simple_book_image));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            holder.setText(R.id.item_simple_book_name_txt, data.getName());
            holder.setText(R.id.item_simple_book_type_txt, authorPrefix + data.getAuthor());
            // Prefers the latest chapter with its prefix; a book whose latest chapter is null or
            // empty shows its category name instead.
            if (!TextUtils.isEmpty(data.getLastChapter())) {
                holder.setText(R.id.item_simple_book_simple_info_txt, newestPrefix + data.getLastChapter());
            } else {
                holder.setText(R.id.item_simple_book_simple_info_txt, data.getCName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ImageView cancelInputImage = (ImageView) holder.getView(R.id.item_create_cancel_input_image);
        EditText introTxt = (EditText) holder.getView(R.id.item_create_element_intro_txt);
        // A reused row keeps one watcher: the one of the book it showed before is removed, so
        // restoring this book's text neither writes into that book's intro nor back through the
        // new watcher, which is attached after setText.
        introTxt.removeTextChangedListener((TextWatcher) introTxt.getTag());
        introTxt.setText(getIntroText(data.getId()));
        IntroTextWatcher watcher = new IntroTextWatcher(data.getId(), cancelInputImage);
        introTxt.addTextChangedListener(watcher);
        // The watcher is stored in the tag so the next bind of this row can find and remove it.
        introTxt.setTag(watcher);
    }

    /**
     * 输入监听
     */
    private class IntroTextWatcher implements TextWatcher {

        /**
         * 书籍id
         */
        private String bookId;
        /**
         * 取消输入view
         */
        private ImageView cancelView;

        public IntroTextWatcher(String bookId, ImageView cancelView) {
            this.bookId = bookId;
            this.cancelView = cancelView;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each change stores the full current text, so the map holds what the field shows. The
            // cancel image is visible only while the text is non-empty.
            putIntroText(bookId, s.toString());
            cancelView.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * 设置新的关键字
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /**
     * 获取简介文本
     */
    public String getIntroText(String bookId) {
        // An unknown id yields "", so a book that was never edited starts with an empty field.
        return introTexts.containsKey(bookId) ? introTexts.get(bookId) : "";
    }

    /**
     * 设置输入框文本
     */
    public void putIntroText(String bookId, String text) {
        introTexts.put(bookId, text);
    }

    /**
     * 删除简介
     */
    public void removeIntroText(String bookId) {
        // Once removed, the book's next bind shows an empty intro.
        introTexts.remove(bookId);
    }
}
