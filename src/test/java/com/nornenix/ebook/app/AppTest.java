package com.nornenix.ebook.app;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.nornenix.ebook.app.ad.AdManager;
import com.nornenix.ebook.app.utils.PreferenceUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import bookserver.BookServer;

import static org.robolectric.Shadows.shadowOf;

/** Runs the app under Robolectric against the book-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static BookServer server;

    @Before
    public void pointAtServer() throws Exception {
        if (server == null) {
            server = BookServer.start(0);
        }
        PreferenceUtils.getInstance().putString("server_address", server.baseUrl());
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        if (System.getProperty("bookserver.data") != null) {
            // With serveWith's data, the app first gets the server's ad settings (sent with the patch address).
            waitFor(() -> !AdManager.getInstance().tinkerPatchUrl.isEmpty());
        }
    }

    /** Has the server stand-in, when it starts, serve its data with these lines added (a later ad line wins). */
    static void serveWith(String lines) {
        try {
            File dir = Files.createTempDirectory("books").toFile();
            Files.write(new File(dir, "books.txt").toPath(), (new String(Files.readAllBytes(
                    Paths.get("stubs/server/data/books.txt")), StandardCharsets.UTF_8) + lines).getBytes(StandardCharsets.UTF_8));
            System.setProperty("bookserver.data", dir.getPath());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the main looper until the condition holds, twenty seconds at most. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** The texts of the shown TextViews under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
