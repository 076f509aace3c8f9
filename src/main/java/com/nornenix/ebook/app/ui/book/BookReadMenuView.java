/*
 * Builds the menu from view_read_menu and view_readmenu_popview, with this view as click listener
 * for every id in CLICK_IDS, every child of the four choice groups and the popup's three items. A
 * tap on a choice-group child goes to choose, which saves it to ReadSettings or PreferenceUtils
 * and highlights it through select. Other taps apply their local effect, then reach the listener
 * from setCallBackListener unless their case returns early. The reader drives the view through
 * show, hide, updateChapterInfo, setBook and the panel methods, and reader() finds the hosting
 * BookReadActivity for calls back.
 */
package com.nornenix.ebook.app.ui.book;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.config.ImmersiveHelper;
import com.nornenix.ebook.app.utils.BrightnessController;
import com.nornenix.ebook.app.utils.DensityUtils;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.PreferenceUtils;
import com.nornenix.ebook.app.utils.SafeClickListener;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * The reader's overlay menu: top and bottom bars, the auto-read and read-aloud panels and the
 * "more" popup. Settings it owns (font size, spacing, background, page mode, day/night,
 * brightness, speeds) are changed here; every reader action is passed to the reader's listener.
 */
public class BookReadMenuView extends FrameLayout implements View.OnClickListener {

    /**
     * Preference key of the eye-shield switch, which onClick keeps mutually exclusive with
     * "nightMode".
     */
    private static final String EYESHIELD_KEY = "SP_BOOK_EYESHIELD_KEY";
    /**
     * Background choices in bgGroup child order; choose stores the string itself, and
     * refreshSettings matches it back ignoring case.
     */
    private static final String[] BG_COLORS = {"#E8D8B7", "#1D1D1D", "#333333", "#00793F", "#00794F"};
    /**
     * Line and paragraph spacing in dp of the three spacing choices.
     */
    private static final int[][] SPACINGS = {{4, 6}, {8, 12}, {14, 20}};
    /**
     * Every id here must exist in view_read_menu, since the constructor calls setOnClickListener
     * on each findViewById result without a null check.
     */
    private static final int[] CLICK_IDS = {R.id.read_menu_back, R.id.read_menu_reload_chapter,
            R.id.read_menu_report_failed, R.id.read_menu_chang_source, R.id.read_menu_comment_bt, R.id.read_menu_more,
            R.id.book_read_menu_last_chapter, R.id.book_read_menu_next_chapter, R.id.read_menu_brightness_system,
            R.id.book_read_menu_font_lessen_bt, R.id.book_read_menu_font_add_bt, R.id.read_menu_font, R.id.read_menu_read_orientation,
            R.id.book_read_menu_novel_list_bt, R.id.book_read_menu_auto_read_bt, R.id.book_read_menu_read_aloud_bt,
            R.id.book_read_menu_cache_bt, R.id.read_menu_day_night_switch_bt, R.id.read_menu_eyeshield_bt,
            R.id.read_menu_more_set, R.id.book_read_menu_auto_read_exit, R.id.book_read_menu_readaloud_men,
            R.id.book_read_menu_readaloud_women, R.id.book_read_menu_readaloud_logout};
    /**
     * Actions hidden by setImportFile for a local book. The popup's error item is handled there
     * separately because it lives in the popup's own layout.
     */
    private static final int[] ONLINE_IDS = {R.id.read_menu_reload_chapter, R.id.read_menu_report_failed,
            R.id.read_menu_chang_source, R.id.read_menu_comment_bt};

    private final View topBar;
    private final View bottomBar;
    private final View autoLayout;
    private final View speechLayout;
    private final TextView titleView;
    private final TextView chapterInfoView;
    private final TextView fontSizeView;
    private final SeekBar chapterSeek;
    private final ViewGroup spacingGroup;
    private final ViewGroup bgGroup;
    private final ViewGroup modeGroup;
    private final ViewGroup autoTypeGroup;
    private final PopupWindow popup;
    private final TextView bookmarkView;
    /**
     * Receives every tap that onClick does not finish itself; when it is null, those taps only
     * have their local effect.
     */
    private SafeClickListener listener;
    private BrightnessController brightnessController;
    private String bookId;
    /**
     * Chapter list of bookId as last read by updateChapterInfo; it may be null, which the seek
     * listeners check.
     */
    private List<ChapterBean> chapters;

    public BookReadMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated with this view as parent and attached, so the findViewById calls below search
        // the menu's own tree.
        LayoutInflater.from(context).inflate(R.layout.view_read_menu, this, true);
        topBar = findViewById(R.id.read_menu_top);
        bottomBar = findViewById(R.id.read_menu_bottom);
        autoLayout = findViewById(R.id.read_menu_auto_layout);
        speechLayout = findViewById(R.id.read_menu_speech_layout);
        titleView = (TextView) findViewById(R.id.read_menu_title);
        chapterInfoView = (TextView) findViewById(R.id.read_menu_chapter_info);
        fontSizeView = (TextView) findViewById(R.id.read_menu_font_size);
        chapterSeek = (SeekBar) findViewById(R.id.read_menu_chapter_seek);
        spacingGroup = (ViewGroup) findViewById(R.id.read_menu_spacing_group);
        bgGroup = (ViewGroup) findViewById(R.id.read_menu_bg_group);
        modeGroup = (ViewGroup) findViewById(R.id.read_menu_mode_group);
        autoTypeGroup = (ViewGroup) findViewById(R.id.read_menu_auto_type_group);
        for (int id : CLICK_IDS) {
            findViewById(id).setOnClickListener(this);
        }
        for (ViewGroup group : new ViewGroup[]{spacingGroup, bgGroup, modeGroup, autoTypeGroup}) {
            for (int i = 0; i < group.getChildCount(); i++) {
                group.getChildAt(i).setOnClickListener(this);
            }
        }
        // bgGroup needs at least as many children as BG_COLORS has entries; any extra children
        // stay uncolored.
        for (int i = 0; i < BG_COLORS.length; i++) {
            bgGroup.getChildAt(i).setBackgroundColor(Color.parseColor(BG_COLORS[i]));
        }
        View popView = LayoutInflater.from(context).inflate(R.layout.view_readmenu_popview, null);
        // Focusable popup; the transparent background together with outside touch lets a tap
        // outside dismiss it.
        popup = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        bookmarkView = (TextView) popView.findViewById(R.id.view_readmenu_popview_add_bookmark);
        bookmarkView.setOnClickListener(this);
        popView.findViewById(R.id.view_readmenu_popview_share).setOnClickListener(this);
        popView.findViewById(R.id.view_readmenu_popview_back_error).setOnClickListener(this);
        initSeekBars();
    }

    private void initSeekBars() {
        chapterSeek.setOnSeekBarChangeListener(new SeekListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is the chapter index. While dragging, the label follows and the reader
                // gets a preview call with false; the range check skips values past the end of the
                // list.
                if (fromUser && chapters != null && progress < chapters.size()) {
                    showChapterInfo(chapters.get(progress));
                    reader().onChapterSelected(false, chapters.get(progress));
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (chapters != null && seekBar.getProgress() < chapters.size()) {
                    // Releasing the thumb commits the current chapter with true, even when the
                    // progress never changed.
                    reader().onChapterSelected(true, chapters.get(seekBar.getProgress()));
                }
            }
        });
        ((SeekBar) findViewById(R.id.read_menu_brightness_seek)).setOnSeekBarChangeListener(new SeekListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    WindowManager.LayoutParams params = reader().getWindow().getAttributes();
                    // Progress is divided by 255 with a floor of 5, so progress 0 gives 5/255
                    // (about 0.02) and 255 gives 1.0; only the reader's window changes, not the
                    // system setting.
                    params.screenBrightness = Math.max(progress, 5) / 255f;
                    reader().getWindow().setAttributes(params);
                }
            }
        });
        SeekBar autoSeek = (SeekBar) findViewById(R.id.read_menu_auto_speed_seek);
        // The bar is zero-based and the speed one-based: a stored speed of 3 shows as progress 2,
        // and progress 2 saves 3.
        autoSeek.setProgress(ReadSettings.getInstance().getAutoReadSpeed() - 1);
        autoSeek.setOnSeekBarChangeListener(new SeekListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Speed is saved and applied only when the thumb is released, not while dragging.
                ReadSettings.getInstance().setAutoReadSpeed(seekBar.getProgress() + 1);
                reader().setAutoReadSpeed(seekBar.getProgress() + 1);
            }
        });
        SeekBar speechSeek = (SeekBar) findViewById(R.id.read_menu_speech_speed_seek);
        // Speech speed uses the progress value unchanged, with no offset.
        speechSeek.setProgress(ReadSettings.getInstance().getSpeechSpeed());
        speechSeek.setOnSeekBarChangeListener(new SeekListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                ReadSettings.getInstance().setSpeechSpeed(seekBar.getProgress());
                reader().setSpeechSpeed(seekBar.getProgress());
            }
        });
    }

    private BookReadActivity reader() {
        Context context = getContext();
        // Unwraps ContextWrapper layers until a BookReadActivity is found; the view must be hosted
        // in one, or the final cast fails.
        while (!(context instanceof BookReadActivity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (BookReadActivity) context;
    }

    @Override
    public void onClick(View v) {
        ReadSettings settings = ReadSettings.getInstance();
        PreferenceUtils prefs = PreferenceUtils.getInstance();
        // Popup items sit in the popup's own layout, so their parent never matches a group and
        // they fall through to the switch.
        ViewGroup parent = (ViewGroup) v.getParent();
        if (parent == spacingGroup || parent == bgGroup || parent == modeGroup || parent == autoTypeGroup) {
            choose(parent, parent.indexOfChild(v));
            return;
        }
        switch (v.getId()) {
            case R.id.book_read_menu_font_lessen_bt:
            case R.id.book_read_menu_font_add_bt:
                // Each tap moves the size by one within 12 to 40. At 40, a tap on add gives 41,
                // which returns before saving and before the listener is told.
                int size = settings.getFontSize() + (v.getId() == R.id.book_read_menu_font_add_bt ? 1 : -1);
                if (size < 12 || size > 40) {
                    return;
                }
                settings.setFontSize(size);
                fontSizeView.setText(String.valueOf(size));
                break;
            case R.id.read_menu_day_night_switch_bt:
                // Turning night on also turns the eye-shield off; turning night off leaves the
                // eye-shield as it was.
                boolean night = !prefs.getBoolean("nightMode", false);
                prefs.putBoolean("nightMode", night);
                prefs.putBoolean(EYESHIELD_KEY, prefs.getBoolean(EYESHIELD_KEY, false) && !night);
                break;
            case R.id.read_menu_eyeshield_bt:
                boolean shield = !prefs.getBoolean(EYESHIELD_KEY, false);
                prefs.putBoolean(EYESHIELD_KEY, shield);
                // The same rule in reverse: switching the eye-shield on clears night mode.
                prefs.putBoolean("nightMode", prefs.getBoolean("nightMode", false) && !shield);
                break;
            case R.id.read_menu_font:
                // This case and the next three return, so the listener never sees the font, more,
                // more-settings or system-brightness taps.
                new FontDialog(getContext()).show();
                return;
            case R.id.read_menu_more:
                popup.showAsDropDown(v);
                return;
            case R.id.read_menu_more_set:
                // The menu is hidden before BookMoreSetActivity opens, so it is closed when the
                // reader resumes.
                hide();
                getContext().startActivity(new Intent(getContext(), BookMoreSetActivity.class));
                return;
            case R.id.read_menu_brightness_system:
                // Without a controller set through setBrightnessController, the tap does nothing.
                if (brightnessController != null) {
                    brightnessController.updateBrightness();
                }
                return;
            case R.id.book_read_menu_readaloud_men:
            case R.id.book_read_menu_readaloud_women:
                // The read-aloud voice buttons act as a pair: exactly one ends up selected before
                // the listener handles the tap.
                findViewById(R.id.book_read_menu_readaloud_men).setSelected(v.getId() == R.id.book_read_menu_readaloud_men);
                findViewById(R.id.book_read_menu_readaloud_women).setSelected(v.getId() == R.id.book_read_menu_readaloud_women);
                break;
            case R.id.view_readmenu_popview_add_bookmark:
            case R.id.view_readmenu_popview_share:
            case R.id.view_readmenu_popview_back_error:
                // The popup closes first, then the listener gets the bookmark, share or error tap.
                popup.dismiss();
                break;
        }
        // Ids not named in the switch, such as back or the chapter buttons, come straight here.
        if (listener != null) {
            listener.onClick(v);
        }
    }

    private void choose(ViewGroup group, int index) {
        ReadSettings settings = ReadSettings.getInstance();
        if (group == spacingGroup) {
            // Example: index 1 sets line spacing 8 and paragraph spacing 12, then posts
            // "interval_view_action".
            settings.setLineSpacing(SPACINGS[index][0]);
            settings.setParagraphSpacing(SPACINGS[index][1]);
            postEvent("interval_view_action");
        } else if (group == bgGroup) {
            settings.setBgColor(BG_COLORS[index]);
            // Picking a background always leaves night mode and the eye-shield off.
            PreferenceUtils.getInstance().putBoolean("nightMode", false);
            PreferenceUtils.getInstance().putBoolean(EYESHIELD_KEY, false);
            postEvent("backgorund_view_id");
        } else if (group == modeGroup) {
            // Re-picking the current page mode does nothing; a new mode hides the menu and has the
            // reader call refreshPageMode.
            if (index != settings.getPageMode()) {
                settings.setPageMode(index);
                hide();
                reader().refreshPageMode();
            }
        } else {
            // The remaining group is autoTypeGroup, whose index is stored as the auto-read type.
            settings.setAutoReadType(index);
        }
        // Highlighting runs after saving in every branch, including a repeated page mode.
        select(group, index);
    }

    private void postEvent(String action) {
        EventMessage<Object> event = new EventMessage<>();
        event.setAction(action);
        EventBus.getDefault().post(event);
    }

    private void select(ViewGroup group, int index) {
        for (int i = 0; i < group.getChildCount(); i++) {
            // An index of -1, or one past the last child, leaves every child unselected;
            // background swatches that are not chosen also dim to 40% opacity.
            group.getChildAt(i).setSelected(i == index);
            if (group == bgGroup) {
                group.getChildAt(i).setAlpha(i == index ? 1f : 0.4f);
            }
        }
    }

    private void refreshSettings() {
        ReadSettings settings = ReadSettings.getInstance();
        fontSizeView.setText(String.valueOf(settings.getFontSize()));
        int spacing = -1;
        // Only line spacing is matched: a stored line spacing of 8 selects index 1 whatever the
        // paragraph spacing is, and no match keeps -1.
        for (int i = 0; i < SPACINGS.length; i++) {
            if (SPACINGS[i][0] == settings.getLineSpacing()) {
                spacing = i;
            }
        }
        select(spacingGroup, spacing);
        int bg = -1;
        for (int i = 0; i < BG_COLORS.length; i++) {
            // A stored color not in BG_COLORS leaves no swatch highlighted.
            if (BG_COLORS[i].equalsIgnoreCase(settings.getBgColor())) {
                bg = i;
            }
        }
        select(bgGroup, bg);
        select(modeGroup, settings.getPageMode());
    }

    public void setBrightnessController(BrightnessController controller) {
        this.brightnessController = controller;
    }

    public void setCallBackListener(SafeClickListener listener) {
        this.listener = listener;
    }

    public void setPageType(int pageMode) {
        select(modeGroup, pageMode);
    }

    public void refreshTheme() {
        PreferenceUtils prefs = PreferenceUtils.getInstance();
        boolean night = prefs.getBoolean("nightMode", false);
        // Only the four panel backgrounds follow night mode; the popup is not restyled here.
        int bg = getResources().getColor(night ? R.color.reader_menu_bg_night : R.color.reader_menu_bg);
        for (View panel : new View[]{topBar, bottomBar, autoLayout, speechLayout}) {
            panel.setBackgroundColor(bg);
        }
        findViewById(R.id.read_menu_day_night_switch_bt).setSelected(night);
        findViewById(R.id.read_menu_eyeshield_bt).setSelected(prefs.getBoolean(EYESHIELD_KEY, false));
    }

    /**
     * A local book: the actions that need the book server are hidden.
     */
    public void setImportFile(boolean local) {
        for (int id : ONLINE_IDS) {
            findViewById(id).setVisibility(local ? GONE : VISIBLE);
        }
        // The popup's content view is searched directly, because its items are outside this view's
        // tree.
        popup.getContentView().findViewById(R.id.view_readmenu_popview_back_error).setVisibility(local ? GONE : VISIBLE);
    }

    public void updateChapterInfo(String bookId, String chapterId) {
        this.bookId = bookId;
        // The list is stored before the check, so it is replaced even when the chapter is not
        // found and the method returns early.
        chapters = ReadSettings.getInstance().getChapters(bookId);
        ChapterBean chapter = ReadSettings.getInstance().getChapter(bookId, chapterId);
        if (chapters == null || chapter == null) {
            return;
        }
        // The maximum is the last index: 120 chapters give a range of 0 to 119, and an empty list
        // gives 0.
        chapterSeek.setMax(Math.max(chapters.size() - 1, 0));
        chapterSeek.setProgress(chapter.getPosition());
        showChapterInfo(chapter);
    }

    private void showChapterInfo(ChapterBean chapter) {
        // Shows the 1-based position: the chapter at index 9 of 120 reads as its name followed by
        // 10/120.
        chapterInfoView.setText(chapter.getName() + "  " + (chapter.getPosition() + 1) + "/" + chapters.size());
    }

    /**
     * Called off the UI thread.
     */
    public void setBook(final Book book) {
        // bookId is set at once on the calling thread; only the text change is posted to the UI
        // thread.
        bookId = book.getId();
        post(new Runnable() {
            @Override
            public void run() {
                titleView.setText(book.getName());
            }
        });
    }

    public boolean isShowing() {
        // The top bar's visibility alone stands for the whole menu, since show and hide always
        // change both bars together.
        return topBar.getVisibility() == VISIBLE;
    }

    public void show() {
        // Controls are refreshed from ReadSettings first, so changes made elsewhere appear before
        // the bars show.
        refreshSettings();
        topBar.setVisibility(VISIBLE);
        bottomBar.setVisibility(VISIBLE);
    }

    public void hide() {
        topBar.setVisibility(GONE);
        bottomBar.setVisibility(GONE);
        // Hiding also closes the popup but leaves the auto-read and speech panels as they are.
        dismissPop();
    }

    public void setImmersionRead(Activity activity) {
        // Both immersion and full-screen changes come down to recomputing the top padding.
        refreshPadding();
    }

    public void setFullScreen(boolean fullScreen) {
        refreshPadding();
    }

    /**
     * The top bar keeps clear of a see-through status bar, as the read area does.
     */
    public void refreshPadding() {
        boolean statusBar = ImmersiveHelper.hasNavigationBar(reader()) && ImmersiveHelper.isImmersionEnabled()
                && !ReadSettings.getInstance().isFullScreen();
        // Example: with a navigation bar, immersion on and full screen off, the bar gets 25 dp of
        // top padding; in full screen it gets none.
        topBar.setPadding(0, statusBar ? DensityUtils.dp2px(25.0F) : 0, 0, 0);
    }

    public void setAutoReadType(int type) {
        select(autoTypeGroup, type);
    }

    public void onOrientationChanged() {
        // After a rotation the popup is closed and a new layout pass is requested.
        dismissPop();
        requestLayout();
    }

    public void showAutoReadMenu() {
        // The saved auto-read type is highlighted each time the panel opens.
        setAutoReadType(ReadSettings.getInstance().getAutoReadType());
        autoLayout.setVisibility(VISIBLE);
    }

    public void hideAutoReadMenu() {
        autoLayout.setVisibility(GONE);
    }

    public boolean isAutoReadMenuShowing() {
        return autoLayout.getVisibility() == VISIBLE;
    }

    public void showSpeechMenu() {
        speechLayout.setVisibility(VISIBLE);
    }

    public void hideSpeechMenu() {
        speechLayout.setVisibility(GONE);
    }

    public boolean isSpeechMenuShowing() {
        return speechLayout.getVisibility() == VISIBLE;
    }

    public void resetSpeechState() {
        // Clears both voice buttons so that neither shows as chosen.
        findViewById(R.id.book_read_menu_readaloud_men).setSelected(false);
        findViewById(R.id.book_read_menu_readaloud_women).setSelected(false);
    }

    public void setBookMarkStatus(boolean marked) {
        bookmarkView.setSelected(marked);
        bookmarkView.setText(marked ? R.string.reader_menu_bookmarked : R.string.reader_menu_add_bookmark);
    }

    public ChapterBean getChapter(String chapterId) {
        return ReadSettings.getInstance().getChapter(bookId, chapterId);
    }

    public int getChapterCount() {
        // Reads the list from ReadSettings anew instead of using the cached chapters field; a
        // missing list counts as 0.
        List<ChapterBean> list = ReadSettings.getInstance().getChapters(bookId);
        return list == null ? 0 : list.size();
    }

    public boolean isPopShowing() {
        return popup.isShowing();
    }

    public void dismissPop() {
        if (popup.isShowing()) {
            popup.dismiss();
        }
    }

    /**
     * Empty base class, so each seek bar overrides only the callbacks it needs.
     */
    private static class SeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
