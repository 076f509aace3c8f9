/*
 * Turns the server's home, banner and ranking JSON into lists for a BookCityView. Every row is a
 * Book, and the row kind is stored in categoryType: createCategoryHeader sets 1 on headers, rank
 * footers get 4, and entries get 2, 3 or 5 depending on their section and position. loadHome and
 * loadAds run as Runnables on BookTaskExecutor, each guarded by a volatile flag so that a call
 * made while a load is running is ignored. loadRank instead cancels and replaces an AsyncTask, and
 * it reuses showHome to deliver the rank list as the first argument with the other five set to
 * null.
 */
package com.nornenix.ebook.app.mvp.presenter;

import android.graphics.Color;
import android.os.AsyncTask;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdItem;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.mvp.view.BookCityView;
import com.nornenix.ebook.app.net.manager.ApiRequestManager;
import com.nornenix.ebook.app.ui.book.BookTaskExecutor;
import com.nornenix.ebook.app.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomePresenter {

    private BookCityView view;

    /**
     * volatile so that the reset at the end of each Runnable is seen by the thread that calls
     * loadHome or loadAds next.
     */
    private volatile boolean homeLoading;
    private volatile boolean adLoading;
    private AsyncTask<Void, Void, List<Book>> rankTask;

    public HomePresenter(BookCityView view) {
        this.view = view;
    }


    public void loadHome() {
        if (!homeLoading) {
            homeLoading = true;
            BookTaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // Called from inside the Runnable given to BookTaskExecutor, not from an
                    // AsyncTask callback, so it runs on whatever thread that executor uses; the
                    // same is true for showHome and showError below.
                    view.showLoading();
                    try {
                        JSONObject json = ApiRequestManager.request(ApiUrls.homeUrl(), true, true);
                        if (json != null) {
                            List<Book> commendBooks = new ArrayList<>();
                            List<Book> hotReleaseBooks = new ArrayList<>();
                            List<Book> categoryBooks = new ArrayList<>();
                            List<Book> serialBooks = new ArrayList<>();
                            Book pickRank = null;
                            List<Book> greatBooks = new ArrayList<>();


                            // If "data" is absent, members is null and length() throws. The catch
                            // below turns that into showError.
                            JSONArray members = json.optJSONArray("data");
                            for (int i = 0, l = members.length(); i < l; i++) {
                                JSONObject member = members.optJSONObject(i);
                                if (member == null) {
                                    continue;
                                }

                                JSONArray books = member.optJSONArray("Books");

                                if (books != null) {
                                    final String category = member.optString("Category");
                                    // The section is chosen by comparing the "Category" text with
                                    // string resources, so a member whose title matches none of
                                    // the four is dropped.
                                    if (ResourceUtils.getString(R.string.blockbuster_recommended_txt).equals(category)) {
                                        // The header keeps categoryType 1 from
                                        // createCategoryHeader, every entry gets 2, and this
                                        // section has no size cap.
                                        commendBooks.add(createCategoryHeader(category));
                                        for (int j = 0; j < books.length(); j++) {
                                            JSONObject book = books.optJSONObject(j);
                                            if (book != null) {
                                                Book b = parseBook(book);
                                                b.setCategoryTitle(category);
                                                b.setCategoryType(2);
                                                commendBooks.add(b);
                                            }
                                        }
                                    } else if (ResourceUtils.getString(R.string.hot_new_book_txt).equals(category)) {
                                        Book header = createCategoryHeader(category);
                                        header.setCategoryType(1);
                                        hotReleaseBooks.add(header);
                                        for (int j = 0; j < books.length(); j++) {
                                            JSONObject book = books.optJSONObject(j);
                                            if (book != null) {
                                                Book b = parseBook(book);
                                                b.setCategoryTitle(category);
                                                b.setCategoryType(2);
                                                // j is the raw array index, so the rows at positions
                                                // 0 and 1 get 3 and the rest get 2. A null at
                                                // position 0 is skipped without moving that 3 to a
                                                // later row.
                                                if (j == 0 || j == 1) {
                                                    b.setCategoryType(3);
                                                } else {
                                                    b.setCategoryType(2);
                                                }
                                                hotReleaseBooks.add(b);
                                                // The size includes the header, so the section stops
                                                // at the header plus five books.
                                                if (hotReleaseBooks.size() == 6) {
                                                    break;
                                                }
                                            }
                                        }
                                    } else if (ResourceUtils.getString(R.string.popular_serial_txt).equals(category)) {
                                        Book header = createCategoryHeader(category);
                                        header.setCategoryType(1);
                                        serialBooks.add(header);
                                        for (int j = 0; j < books.length(); j++) {
                                            JSONObject book = books.optJSONObject(j);
                                            if (book != null) {
                                                Book b = parseBook(book);
                                                b.setCategoryTitle(category);
                                                b.setCategoryType(2);
                                                // Only the row at array position 0 is marked 3 in
                                                // this section.
                                                if (j == 0) {
                                                    b.setCategoryType(3);
                                                } else {
                                                    b.setCategoryType(2);
                                                }
                                                serialBooks.add(b);
                                                // The header plus seven books.
                                                if (serialBooks.size() == 8) {
                                                    break;
                                                }
                                            }
                                        }
                                    } else if (ResourceUtils.getString(R.string.finish_good_book_txt).equals(category)) {
                                        Book header = createCategoryHeader(category);
                                        header.setCategoryType(1);
                                        greatBooks.add(header);
                                        for (int j = 0; j < books.length(); j++) {
                                            JSONObject book = books.optJSONObject(j);
                                            if (book != null) {
                                                Book b = parseBook(book);
                                                b.setCategoryTitle(category);
                                                b.setCategoryType(2);
                                                b.setCategoryType(2);
                                                greatBooks.add(b);
                                                // The header plus six books, all marked 2.
                                                if (greatBooks.size() == 7) {
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                } else {

                                    // Category entries get no header and no categoryType. The
                                    // limit compares against everything already in categoryBooks,
                                    // not just this member's entries. A null entry in "Categories"
                                    // throws, and the whole load ends in showError.
                                    JSONArray categories = member.optJSONArray("Categories");

                                    if (categories != null) {
                                        final String title = member.optString("Category");
                                        for (int j = 0, sub = categories.length(); j < sub; j++) {
                                            JSONObject category = categories.optJSONObject(j);
                                            Book b = new Book();
                                            b.setCategoryTitle(title);
                                            b.setName(category.optString("CategoryName"));
                                            b.setId(category.optString("CategoryId"));
                                            categoryBooks.add(b);
                                            if (categoryBooks.size() == 4) {
                                                break;
                                            }
                                        }
                                    } else {
                                        // A member with neither "Books" nor "Categories" but with
                                        // a "BookList" object becomes the single pickRank entry,
                                        // with categoryType 5. A later member of this kind
                                        // replaces an earlier one.
                                        JSONObject bookList = member.optJSONObject("BookList");

                                        if (bookList != null) {
                                            final String category = member.optString("Category");
                                            Book b = new Book();
                                            b.setCategoryTitle(category);
                                            b.setImg(bookList.optString("ImgUrl"));
                                            b.setId(bookList.optString("ListId"));
                                            b.setName(bookList.optString("Title"));
                                            b.setDesc(bookList.optString("Description"));
                                            b.setCategoryType(5);
                                            pickRank = b;
                                        }
                                    }
                                }
                            }
                            // The five lists are never null but may be empty. pickRank may be
                            // null.
                            view.showHome(commendBooks, hotReleaseBooks, categoryBooks, serialBooks, pickRank, greatBooks);
                        } else {
                            // A null response is reported as an error without building any lists.
                            view.showError();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        view.showError();
                    }
                    // Reached after success and after any caught Exception, so the next loadHome
                    // call is allowed to run.
                    homeLoading = false;
                }
            });
        }

    }


    public void loadAds() {
        if (!adLoading) {
            adLoading = true;
            BookTaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject json = ApiRequestManager.request(ApiUrls.adUrl(), true, true);
                        if (json != null) {
                            // A missing "data" array sends nothing to the view and no error
                            // either, unlike loadHome.
                            JSONArray ads = json.optJSONArray("data");
                            if (ads != null) {
                                List<AdItem> adItems = new ArrayList<>();
                                for (int i = 0, sub = ads.length(); i < sub; i++) {
                                    JSONObject ad = ads.optJSONObject(i);
                                    // A null element makes optString throw. The catch below then
                                    // drops the whole ad list, and onBannerAdsLoaded is not
                                    // called.
                                    String type = ad.optString("type");
                                    String param = ad.optString("param");
                                    String img = ad.optString("imgurl");
                                    adItems.add(new AdItem(type, param, img));
                                }
                                if (adItems != null) {
                                    // Delivered even when the array was empty, which gives the
                                    // view an empty list.
                                    view.onBannerAdsLoaded(adItems);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Reset after success or after a caught Exception, so later loadAds calls can
                    // run again.
                    adLoading = false;
                }
            });
        }
    }

    public void loadRank() {
        if (rankTask != null) {
            // A cancelled task skips onPostExecute, so a superseded rank request never reaches
            // showHome.
            rankTask.cancel(true);
        }
        rankTask = new AsyncTask<Void, Void, List<Book>>() {
            @Override
            protected List<Book> doInBackground(Void... params) {
                try {
                    JSONObject json = ApiRequestManager.request(ApiUrls.rankUrl(), true, true);
                    if (json != null) {
                        List<Book> data = new ArrayList<>();
                        try {
                            JSONObject rank = json.optJSONObject("data");
                            // If "data" is missing, parseRanks receives null; each of its sections
                            // throws and catches its own exception, so an empty list comes back
                            // and showHome is called with it rather than showError.
                            data.addAll(parseRanks(rank));
                            return data;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<Book> books) {
                super.onPostExecute(books);
                if (books != null) {
                    // The rank rows go in the first slot and the other five arguments are null,
                    // unlike loadHome, which always passes lists.
                    view.showHome(books, null, null, null, null, null);
                } else {
                    view.showError();
                }
            }
        };
        rankTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * optString gives an empty string for each missing key, so the fields are never null. A null
     * json argument throws, which the callers' catch blocks handle. The color is always set to
     * transparent.
     */
    private Book parseBook(JSONObject json) {
        Book b = new Book();
        b.setName(json.optString("Name"));
        b.setId(json.optString("Id"));
        b.setImg(json.optString("Img"));
        b.setAuthor(json.optString("Author"));
        b.setCName(json.optString("CName"));
        b.setDesc(json.optString("Desc"));
        b.setColor(Color.TRANSPARENT);
        return b;
    }


    /**
     * Builds six sections in a fixed order: hot, over, commend, collect, new and vote. Each
     * present section adds a header, then its books with categoryType 3 and a score counting from
     * 1, then a footer with type 4. For example, a hot array of three books adds five rows: a
     * header, scores 1, 2 and 3, and a footer. Each section has its own try, so one failure does
     * not stop the others, but a section that throws midway keeps its header and the rows added so
     * far and gets no footer. An absent key adds nothing for that section.
     */
    private List<Book> parseRanks(JSONObject json) {
        List<Book> data = new ArrayList<>();
        try {
            JSONArray hot = json.optJSONArray("hot");
            if (hot != null) {
                String title = ResourceUtils.getString(R.string.book_hot_rank_txt);
                data.add(createCategoryHeader(title));
                // s moves with i, so it is always i + 1 and becomes the 1-based rank shown as the
                // score.
                for (int i = 0, l = hot.length(), s = 1; i < l; i++, s++) {
                    // A null element passes null to parseBook, which throws and ends this section
                    // early.
                    Book b = parseBook(hot.optJSONObject(i));
                    b.setCategoryTitle(title);
                    b.setCategoryType(3);
                    b.setScore(s);
                    data.add(b);
                }
                Book footer = createCategoryHeader(title);
                footer.setCategoryType(4);
                data.add(footer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            JSONArray overBooks = json.optJSONArray("over");
            if (overBooks != null) {
                String title = ResourceUtils.getString(R.string.book_over_rank_txt);
                data.add(createCategoryHeader(title));
                for (int i = 0, l = overBooks.length(), s = 1; i < l; i++, s++) {
                    Book b = parseBook(overBooks.optJSONObject(i));
                    b.setCategoryTitle(title);
                    b.setCategoryType(3);
                    b.setScore(s);
                    data.add(b);
                }
                Book footer = createCategoryHeader(title);
                footer.setCategoryType(4);
                data.add(footer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            JSONArray recommendBooks = json.optJSONArray("commend");
            if (recommendBooks != null) {
                String title = ResourceUtils.getString(R.string.book_recommend_rank_txt);
                data.add(createCategoryHeader(title));
                for (int i = 0, l = recommendBooks.length(), s = 1; i < l; i++, s++) {
                    Book b = parseBook(recommendBooks.optJSONObject(i));
                    b.setCategoryTitle(title);
                    b.setCategoryType(3);
                    b.setScore(s);
                    data.add(b);
                }
                Book footer = createCategoryHeader(title);
                footer.setCategoryType(4);
                data.add(footer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            JSONArray collectBooks = json.optJSONArray("collect");
            if (collectBooks != null) {
                String title = ResourceUtils.getString(R.string.book_hot_collect_txt);
                data.add(createCategoryHeader(title));
                for (int i = 0, l = collectBooks.length(), s = 1; i < l; i++, s++) {
                    Book b = parseBook(collectBooks.optJSONObject(i));
                    b.setCategoryTitle(title);
                    b.setCategoryType(3);
                    b.setScore(s);
                    data.add(b);
                }
                Book footer = createCategoryHeader(title);
                footer.setCategoryType(4);
                data.add(footer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            JSONArray newBooks = json.optJSONArray("new");
            if (newBooks != null) {
                String title = ResourceUtils.getString(R.string.book_new_rank_txt);
                data.add(createCategoryHeader(title));
                for (int i = 0, l = newBooks.length(), s = 1; i < l; i++, s++) {
                    Book b = parseBook(newBooks.optJSONObject(i));
                    b.setCategoryTitle(title);
                    b.setCategoryType(3);
                    b.setScore(s);
                    data.add(b);
                }
                Book footer = createCategoryHeader(title);
                footer.setCategoryType(4);
                data.add(footer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            JSONArray voteBooks = json.optJSONArray("vote");
            if (voteBooks != null) {
                String title = ResourceUtils.getString(R.string.book_vote_rank_txt);
                data.add(createCategoryHeader(title));
                for (int i = 0, l = voteBooks.length(), s = 1; i < l; i++, s++) {
                    Book b = parseBook(voteBooks.optJSONObject(i));
                    b.setCategoryTitle(title);
                    b.setCategoryType(3);
                    b.setScore(s);
                    data.add(b);
                }
                Book footer = createCategoryHeader(title);
                footer.setCategoryType(4);
                data.add(footer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Headers carry the title as both categoryTitle and name and get categoryType 1. The rank
     * footers reuse this method and then overwrite the type with 4.
     */
    private Book createCategoryHeader(String title) {
        Book b = new Book();
        b.setCategoryType(1);
        b.setCategoryTitle(title);
        b.setName(title);
        b.setColor(Color.TRANSPARENT);
        return b;
    }

}
