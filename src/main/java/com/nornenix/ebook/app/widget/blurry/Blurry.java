/*
 * Blurs a snapshot of a view into an ImageView. The fluent chain ends in into, which draws the
 * view into a bitmap one eighth its size, box-blurs that bitmap in place and sets it as the
 * target's drawable. The view should already be laid out; a side under 8 px still yields a bitmap
 * side of 1 pixel.
 */
package com.nornenix.ebook.app.widget.blurry;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

/**
 * Blurs a capture of a view into an ImageView: Blurry.with(context).capture(view).into(target).
 */
public class Blurry {

    private static final int SAMPLING = 8;
    private static final int RADIUS = 3;

    public static Composer with(Context context) {
        return new Composer(context);
    }

    public static class Composer {

        private final Context context;

        Composer(Context context) {
            this.context = context;
        }

        public ImageComposer capture(View view) {
            return new ImageComposer(context, view);
        }
    }

    public static class ImageComposer {

        private final Context context;
        private final View capture;

        ImageComposer(Context context, View capture) {
            this.context = context;
            this.capture = capture;
        }

        public void into(ImageView target) {
            // Downsampled size: a 1080x1920 view gives a 135x240 bitmap, and Math.max keeps each
            // side at least 1.
            int w = Math.max(1, capture.getWidth() / SAMPLING);
            int h = Math.max(1, capture.getHeight() / SAMPLING);
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Scaling the canvas by 1/8 lets the view draw at its full size into the small bitmap.
            canvas.scale(1f / SAMPLING, 1f / SAMPLING);
            capture.draw(canvas);
            target.setImageDrawable(new BitmapDrawable(context.getResources(), blur(bitmap)));
        }
    }

    /**
     * Box blur, horizontal then vertical, repeated twice.
     */
    static Bitmap blur(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // Two rounds of a horizontal pass and then a vertical pass; repeating the box blur gives a
        // smoother result than one round.
        for (int pass = 0; pass < 2; pass++) {
            // Rows: w pixels each, step 1 between pixels and w between rows. Columns: h pixels
            // each, step w between pixels and 1 between columns.
            pixels = boxBlur(pixels, w, h, 1, w);
            pixels = boxBlur(pixels, h, w, w, 1);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Blurs every line of {@code length} pixels (step {@code step} between pixels, {@code lineStep}
     * between lines).
     */
    private static int[] boxBlur(int[] in, int length, int lines, int step, int lineStep) {
        int[] out = new int[in.length];
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // Window of up to 2 * RADIUS + 1 = 7 pixels, cut at the line ends; n counts the
                // pixels actually summed, so the first pixel averages only 4.
                for (int k = Math.max(0, i - RADIUS); k <= Math.min(length - 1, i + RADIUS); k++) {
                    int c = in[base + k * step];
                    // Unsigned shift keeps alpha in 0-255 even for pixels whose int value is
                    // negative.
                    a += c >>> 24;
                    r += (c >> 16) & 0xFF;
                    g += (c >> 8) & 0xFF;
                    b += c & 0xFF;
                    n++;
                }
                // The channel averages are packed back into one ARGB int; integer division rounds
                // down.
                out[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        return out;
    }
}
