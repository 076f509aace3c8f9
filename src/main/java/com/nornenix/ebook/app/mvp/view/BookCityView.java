package com.nornenix.ebook.app.mvp.view;

import com.nornenix.ebook.app.ad.AdItem;
import com.nornenix.ebook.app.bean.Book;

import java.util.List;

/**
 * View side of HomePresenter. Calls may come from a worker thread.
 */
public interface BookCityView {
    void showLoading();

    /**
     * Home sections in order: recommended pages, hot-new, categories, popular serials, the pick
     * rank (may be null) and finished books.
     */
    void showHome(List<Book> pageBooks, List<Book> headBooks, List<Book> topCategories,
                  List<Book> centerCategories, Book pickRank, List<Book> footCategories);

    void showError();

    void onBannerAdsLoaded(List<AdItem> adItems);
}
