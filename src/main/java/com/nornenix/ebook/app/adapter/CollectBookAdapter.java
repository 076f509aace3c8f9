/*
 * Binds saved books to shelf rows of five kinds: list and grid ad rows, a swipeable list book row
 * and a default grid book row. itemViewType picks the kind for each item and OnCreateViewHolder
 * builds it. showLastChapter switches between list mode and grid mode and decides which ad marker
 * id is recognised. Edit mode, the selection map keyed by collect id and the swipe flag are read
 * at bind time, so setEditMode and setSwipeEnabled redraw rows after changing them. Ad holders are
 * collected as they are created so the host can pause, resume and destroy them together.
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
import com.nornenix.ebook.app.ad.AdViewHolder;
import com.nornenix.ebook.app.adapter.rv.ArrayViewHolder;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.app.ImageLoader;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.ui.book.ReadSettings;
import com.nornenix.ebook.app.utils.AppConstants;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.BookImageView;
import com.nornenix.ebook.app.widget.swipe.SwipeItemLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CollectBookAdapter extends RecyclerArrayAdapter<CollectBook> {
    /**
     * Holds the ad holders of kinds 1, 2 and 4; it only grows, and nothing here removes an entry.
     */
    private List<AdViewHolder> adViews = new ArrayList<>();
    /**
     * Selected books keyed by collect id, so a duplicate id collapses to one entry. Insertion
     * order makes getSelectedBooks return books in the order they were picked.
     */
    private LinkedHashMap<String, CollectBook> selectedBooks;
    /**
     * Size of the selection right after the last fill in selectAll; -1 until the first fill.
     */
    private int lastSelectedCount = -1;
    /**
     * Layout inflated for kinds 3 and 5.
     */
    private int layoutResId;
    private boolean showLastChapter;
    private boolean editMode;
    /**
     * Both ad flags are read once in the constructor; selectAll uses them to skip the matching ad
     * marker when its ad is off.
     */
    private boolean listAdEnabled;
    private boolean gridAdEnabled;
    /**
     * Prefix put before the latest chapter name in list rows.
     */
    private String newestHint;
    private boolean swipeEnabled = true;

    public CollectBookAdapter(Context context, int layoutResId, boolean showLastChapter) {
        super(context);
        this.layoutResId = layoutResId;
        this.showLastChapter = showLastChapter;
        this.selectedBooks = new LinkedHashMap<String, CollectBook>();
        newestHint = ResourceUtils.getString(R.string.newest_hint_txt);
        // Later changes to the ad settings are not seen by this adapter.
        listAdEnabled = AdManager.getInstance().isEnabled(AdManager.getInstance().getShelfListAd());
        gridAdEnabled = AdManager.getInstance().isEnabled(AdManager.getInstance().getShelfGridAd());
    }

    /**
     * Only stores the values and does not redraw anything. Holders already created keep the layout
     * they were inflated with, so the caller has to trigger the refresh.
     */
    public void setLayoutOptions(int layoutResId, boolean showLastChapter) {
        this.layoutResId = layoutResId;
        this.showLastChapter = showLastChapter;
    }

    /**
     * Only kinds 2 and 3 read this flag, and they apply it when they are next bound, which the
     * redraw forces.
     */
    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
        notifyDataSetChanged();
    }

    @Override
    public ArrayViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        ArrayViewHolder<CollectBook> viewHolder = null;
        // Kind 1 is a list ad not marked new. Shelf style 0 picks the large layout; any other
        // style picks the small one.
        if (viewType == 1) {
            int layout = R.layout.include_book_shelf_list;
            if (ReadSettings.getInstance().getShelfStyle() != 0) {
                layout = R.layout.include_book_shelf_list_small;
            }
            View contentView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            // Every ad holder created is kept in adViews, so pauseAds, resumeAds and destroyAds act
            // on all; each row sets the editing state of its own.
            adViews.add(new AdViewHolder(getContext(), AdManager.getInstance().getShelfListAd(), contentView));
            // The new flag is forced visible whatever the model says.
            viewHolder = new ArrayViewHolder<CollectBook>(contentView) {
                @Override
                public void setData(CollectBook model) {
                    super.setData(model);
                    ((ImageView)holder.getView(R.id.item_book_shelf_new_flag_view)).setVisibility(View.VISIBLE);
                }
            };
        } else if (viewType == 2) {
            // Kind 2 is a list ad marked new, in a swipeable root.
            int layout = R.layout.item_book_shlef_list;
            if (ReadSettings.getInstance().getShelfStyle() != 0) {
                layout = R.layout.item_book_shlef_list_small;
            }
            SwipeItemLayout contentView = (SwipeItemLayout) LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            final AdViewHolder adView = new AdViewHolder(getContext(), AdManager.getInstance().getShelfListAd(), contentView);
            adViews.add(adView);
            viewHolder = new ArrayViewHolder<CollectBook>(contentView) {
                @Override
                public void setData(final CollectBook model) {
                    super.setData(model);
                    if (contentView != null) {
                        contentView.setSwipeEnable(swipeEnabled);
                    }
                    ((ImageView)holder.getView(R.id.item_book_shelf_new_flag_view)).setVisibility(View.VISIBLE);
                    ImageView editImage = (ImageView)holder.getView(R.id.item_book_shelf_edit_image);
                    // If the layout has no edit image, the ad's editing state is not updated
                    // either.
                    if (editImage != null) {
                        if (editMode) {
                            editImage.setVisibility(View.VISIBLE);
                            // The tick is looked up by collect id, so it follows the book and not
                            // the row position.
                            if (selectedBooks.containsKey(model.getCollectId())) {
                                editImage.setImageResource(R.drawable.sj_hook_select);
                            } else {
                                editImage.setImageResource(R.drawable.sj_hook);
                            }
                            adView.setEditing(true);
                        } else {
                            editImage.setVisibility(View.GONE);
                            adView.setEditing(false);
                        }
                    }
                }
            };
        } else if (viewType == 3) {
            // Kind 3 is an ordinary book in list mode. The root of layoutResId must be a
            // SwipeItemLayout, or the cast throws at creation, outside any try.
            SwipeItemLayout contentView = (SwipeItemLayout) LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
            viewHolder = new ArrayViewHolder<CollectBook>(contentView) {
                @Override
                public void setData(CollectBook model) {
                    super.setData(model);
                    // Any missing view or null field stops the rest of this bind and is only
                    // logged. The views after that point keep whatever the recycled row showed
                    // before.
                    try {
                        if (contentView != null) {
                            contentView.setSwipeEnable(swipeEnabled);
                        }
                        TextView name = (TextView) holder.getView(R.id.item_book_shlef_grid_name);
                        name.setText(model.getName());
                        ImageView editImage = (ImageView) holder.getView(R.id.item_book_shelf_edit_image);
                        if (editMode) {
                            editImage.setVisibility(View.VISIBLE);
                            if (selectedBooks.containsKey(model.getCollectId())) {
                                editImage.setImageResource(R.drawable.sj_hook_select);
                            } else {
                                editImage.setImageResource(R.drawable.sj_hook);
                            }
                        } else {
                            editImage.setVisibility(View.GONE);
                        }
                        TextView bookNameView = (TextView) holder.getView(R.id.item_book_name_txt);
                        // Hidden first, then shown only for local files.
                        bookNameView.setVisibility(View.GONE);
                        BookImageView pic = (BookImageView) holder.getView(R.id.item_book_shlef_grid_head);
                        // File type 1 gets the import placeholder cover, its name drawn over the
                        // cover and the import caption in place of the latest chapter.
                        if (model.getFileType() == 1) { // 本地书籍
                            ImageLoader.displayImage(model.getIcon(), pic, R.drawable.import_book_deafault);
                            bookNameView.setText(model.getName());
                            bookNameView.setVisibility(View.VISIBLE);
                            holder.setText(R.id.item_book_shelf_new_capter_txt, ResourceUtils.getString(R.string.import_book_title_txt));
                        } else {
                            ImageLoader.load(model.getIcon(), pic);
                            bookNameView.setVisibility(View.GONE);
                            // The caption reads the newest hint followed by the latest chapter
                            // name.
                            holder.setText(R.id.item_book_shelf_new_capter_txt, newestHint + model.getLastCapterName());
                        }
                        holder.setText(R.id.item_book_shelf_new_capter_time_txt, model.getLastUpdateTime());
                        ImageView newFlag = (ImageView) holder.getView(R.id.item_book_shelf_new_flag_view);
                        if (model.isNew()) {
                            newFlag.setVisibility(View.VISIBLE);
                        } else {
                            newFlag.setVisibility(View.GONE);
                        }
                        TextView stickFlag = (TextView)holder.getView(R.id.item_book_shelf_stick_view);
                        // A non-empty stick time marks the book as pinned and shows the flag.
                        if(TextUtils.isEmpty(model.getStickTime())){
                            stickFlag.setVisibility(View.GONE);
                        } else {
                            stickFlag.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
        } else if (viewType == 4) {
            // Kind 4 is a grid ad. Here style 2 picks the large layout and any other style the
            // small one, unlike the list kinds, which test for style 0.
            int layout = R.layout.include_book_shelf_grid;
            if (ReadSettings.getInstance().getShelfStyle() != 2) {
                layout = R.layout.include_book_shelf_grid_small;
            }
            View contentView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            final AdViewHolder adView = new AdViewHolder(getContext(), AdManager.getInstance().getShelfGridAd(), contentView);
            adViews.add(adView);
            viewHolder = new ArrayViewHolder<CollectBook>(contentView) {
                @Override
                public void setData(CollectBook model) {
                    super.setData(model);
                    ((ImageView)holder.getView(R.id.item_book_shelf_new_flag_view)).setVisibility(View.VISIBLE);
                    ImageView editImage = (ImageView)holder.getView(R.id.item_book_shelf_edit_image);
                    if (editImage != null) {
                        if (editMode) {
                            editImage.setVisibility(View.VISIBLE);
                            if (selectedBooks.containsKey(model.getCollectId())) {
                                editImage.setImageResource(R.drawable.sj_hook_select);
                            } else {
                                editImage.setImageResource(R.drawable.sj_hook);
                            }
                            adView.setEditing(true);
                        } else {
                            editImage.setVisibility(View.GONE);
                            adView.setEditing(false);
                        }
                    }
                }
            };
        } else {
            // Kind 5 is the default grid book. It is inflated from layoutResId without a swipe
            // root, so swipeEnabled has no effect here.
            viewHolder = new ArrayViewHolder<CollectBook>(parent, layoutResId) {
                @Override
                public void setData(CollectBook model) {
                    super.setData(model);
                    try {
                        TextView name = (TextView) holder.getView(R.id.item_book_shlef_grid_name);
                        name.setText(model.getName());
                        ImageView editImage = (ImageView) holder.getView(R.id.item_book_shelf_edit_image);
                        if (editMode) {
                            editImage.setVisibility(View.VISIBLE);
                            if (selectedBooks.containsKey(model.getCollectId())) {
                                editImage.setImageResource(R.drawable.sj_hook_select);
                            } else {
                                editImage.setImageResource(R.drawable.sj_hook);
                            }
                        } else {
                            editImage.setVisibility(View.GONE);
                        }
                        TextView bookNameView = (TextView) holder.getView(R.id.item_book_name_txt);
                        BookImageView pic = (BookImageView) holder.getView(R.id.item_book_shlef_grid_head);
                        if (model.getFileType() == 1) { // 本地书籍
                            ImageLoader.displayImage(model.getIcon(), pic, R.drawable.import_book_deafault);
                            bookNameView.setText(model.getName());
                            bookNameView.setVisibility(View.VISIBLE);
                        } else {
                            ImageLoader.load(model.getIcon(), pic);
                            bookNameView.setVisibility(View.GONE);
                        }
                        if (showLastChapter) {
                            if (model.getFileType() == 1) {
                                holder.setText(R.id.item_book_shelf_new_capter_txt, ResourceUtils.getString(R.string.main_edit_local_book_txt));
                            } else {
                                holder.setText(R.id.item_book_shelf_new_capter_txt, newestHint + model.getLastCapterName());
                            }
                            holder.setText(R.id.item_book_shelf_new_capter_time_txt, model.getLastUpdateTime());
                        }
                        ImageView newFlag = (ImageView) holder.getView(R.id.item_book_shelf_new_flag_view);
                        if (model.isNew()) {
                            newFlag.setVisibility(View.VISIBLE);
                        } else {
                            newFlag.setVisibility(View.GONE);
                        }
                        TextView stickFlag = (TextView)holder.getView(R.id.item_book_shelf_stick_view);
                        if(TextUtils.isEmpty(model.getStickTime())){
                            stickFlag.setVisibility(View.GONE);
                        } else {
                            stickFlag.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
        }
        return viewHolder;
    }

    @Override
    protected int itemViewType(int position) {
        // 5 is the fallback: a grid book, which is also what a list-mode item gets if none of the
        // checks below match.
        int viewType = 5;
        CollectBook model = getItem(position);
        // In list mode an item with the list ad id becomes kind 2 when new and kind 1 otherwise,
        // and any other item becomes kind 3. In grid mode only the grid ad id changes the kind, to
        // 4. Example: list mode, an ad item not new gives 1; grid mode, an ordinary book gives 5.
        if (showLastChapter) {
            // The constant is on the left, so a null collect id compares false instead of
            // throwing.
            if (AppConstants.AD_ITEM_ID.equals(model.getCollectId())) {
                if (model.isNew()) {
                    viewType = 2;
                } else {
                    viewType = 1;
                }
            } else {
                viewType = 3;
            }
        } else {
            if (AppConstants.GRID_AD_ITEM_ID.equals(model.getCollectId())) {
                viewType = 4;
            }
        }
        return viewType;
    }

    /**
     * Loops over every ad holder ever created, including ones scrolled out of view.
     */
    public void pauseAds(){
        for (AdViewHolder adView : adViews) {
            adView.pause();
        }
    }

    public void resumeAds(){
        for (AdViewHolder adView : adViews) {
            adView.resume();
        }
    }

    public void destroyAds(){
        for (AdViewHolder adView : adViews) {
            adView.destroy();
        }
    }

    /**
     * Copies the values into a new list in selection order; changing the returned list does not
     * change the selection.
     */
    public List<CollectBook> getSelectedBooks() {
        List<CollectBook> books = new ArrayList<CollectBook>();
        for (Map.Entry<String, CollectBook> entry : selectedBooks.entrySet()) {
            books.add(entry.getValue());
        }
        return books;
    }

    /**
     * Does not redraw, so ticks stay on screen until rows are bound again.
     */
    public void clearSelection(){
        selectedBooks.clear();
    }

    /**
     * The selection is cleared on entering and on leaving edit mode, then every row is redrawn to
     * show or hide the edit image.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        selectedBooks.clear();
        notifyDataSetChanged();
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Acts as a toggle. If the selection is not empty and its size equals the size after the last
     * fill, it is cleared; otherwise every item is added. Example with 10 books: the fill gives 10,
     * the next call sees 10 and clears to 0, the call after that sees 0 and fills again. Returns
     * the resulting size; on an exception it logs and returns the size as it stands.
     */
    public int selectAll(){
        try {
            if (selectedBooks.size() > 0 && selectedBooks.size() == lastSelectedCount) {
                selectedBooks.clear();
            } else {
                List<CollectBook> books = getAllData();
                for (CollectBook book : books) {
                    String collectId = book.getCollectId();
                    // In list mode the list ad marker is skipped only when list ads are off; in
                    // grid mode the grid ad marker is skipped the same way. When the ad is on, its
                    // marker item is selected like any book.
                    if (showLastChapter) {
                        if (AppConstants.AD_ITEM_ID.equals(collectId) && !listAdEnabled) {
                            continue;
                        }
                    } else {
                        if (AppConstants.GRID_AD_ITEM_ID.equals(collectId) && !gridAdEnabled) {
                            continue;
                        }
                    }
                    selectedBooks.put(collectId, book);
                }
                // If one book is toggled after a fill, the size no longer matches. The next call
                // then fills again instead of clearing.
                lastSelectedCount = selectedBooks.size();
            }
            notifyDataSetChanged();
        }catch(Exception e){
            e.printStackTrace();
        }
        return selectedBooks.size();
    }

    /**
     * The position is a data index. The redraw adds the header count because adapter positions
     * include headers. A bad position is logged and the size is returned unchanged.
     */
    public int toggleSelection(int position){
        try {
            String collectId = getCollectIdAt(position);
            if (selectedBooks.containsKey(collectId)) {
                selectedBooks.remove(collectId);
            } else {
                selectedBooks.put(collectId, getItem(position));
            }
            notifyItemChanged(getHeaderCount() + position);
        }catch(Exception e){
            e.printStackTrace();
        }
        return selectedBooks.size();
    }

    private String getCollectIdAt(int position){
        return getItem(position).getCollectId();
    }
}
