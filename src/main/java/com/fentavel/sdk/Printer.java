/*
 * Collects printable items and prints them as one bitmap. Each append stores the item with its
 * alignment or format in a queue. setPrintStart turns every item into a row bitmap: bitmaps wider
 * than the paper are scaled down, and strings are drawn by renderString. It stacks the rows top to
 * bottom on a white page, offsets each by its alignment, and passes the page to the device. All
 * queue access is synchronized on the instance, so appends from other threads cannot interleave
 * with a print.
 */
package com.fentavel.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.fentavel.base.SmartPosJni;
import com.fentavel.sdk.print.PrnStrFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * The thermal printer. Appended bitmaps and strings are queued; setPrintStart lays them out one
 * under another at the paper width and hands the page to the device.
 */
public class Printer {
    /**
     * Page width in pixels: every row and the page itself are laid out at this width.
     */
    public static final int PAPER_WIDTH = 384;
    public static final int OUT_OF_PAPER = -1403;
    private static Printer instance;
    private final SmartPosJni jni;
    /**
     * Each entry is a pair: a Bitmap with a Layout.Alignment, or a String with a PrnStrFormat.
     * setPrintStart tells the two apart by the type of the first element.
     */
    private final List<Object[]> items = new ArrayList<>();

    private Printer(SmartPosJni jni) {
        this.jni = jni;
    }

    static synchronized Printer getInstance(SmartPosJni jni) {
        if (instance == null) {
            instance = new Printer(jni);
        }
        return instance;
    }

    /** 0 when ready, OUT_OF_PAPER (-1403) when the paper has run out. */
    public int getPrinterStatus() {
        return jni.sdkPrnGetStatus();
    }

    public synchronized int setPrintAppendBitmap(Bitmap bitmap, Layout.Alignment alignment) {
        items.add(new Object[]{bitmap, alignment});
        return 0;
    }

    public synchronized int setPrintAppendString(String text, PrnStrFormat format) {
        items.add(new Object[]{text, format});
        return 0;
    }

    /** Prints the queued items as one page and empties the queue; returns the device's status. */
    public synchronized int setPrintStart() {
        List<Bitmap> rows = new ArrayList<>();
        List<Layout.Alignment> alignments = new ArrayList<>();
        int height = 0;
        for (Object[] item : items) {
            Bitmap row;
            Layout.Alignment alignment;
            if (item[0] instanceof Bitmap) {
                row = (Bitmap) item[0];
                if (row.getWidth() > PAPER_WIDTH) {
                    // The width is set to the paper and the height is scaled in proportion, using
                    // integer division. Example: 576 x 200 becomes 384 x 133, since 200 * 384 /
                    // 576 = 133.33, which rounds down.
                    row = Bitmap.createScaledBitmap(row, PAPER_WIDTH, row.getHeight() * PAPER_WIDTH / row.getWidth(), true);
                }
                alignment = (Layout.Alignment) item[1];
            } else {
                row = renderString((String) item[0], (PrnStrFormat) item[1]);
                // A string row is already paper-wide and aligned inside its layout, so it is
                // placed at x = 0.
                alignment = Layout.Alignment.ALIGN_NORMAL;
            }
            rows.add(row);
            alignments.add(alignment);
            height += row.getHeight();
        }
        // The queue is emptied before the device call, so the items are gone even if printing
        // fails.
        items.clear();
        // With an empty queue the height is 0. The page gets at least one row, because a bitmap
        // cannot have a zero height.
        Bitmap page = Bitmap.createBitmap(PAPER_WIDTH, Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.WHITE);
        int y = 0;
        for (int i = 0; i < rows.size(); i++) {
            Bitmap row = rows.get(i);
            int x = 0;
            if (alignments.get(i) == Layout.Alignment.ALIGN_CENTER) {
                // Example: a 200-pixel-wide row gets x = (384 - 200) / 2 = 92. ALIGN_OPPOSITE puts
                // it flush right, at x = 184.
                x = (PAPER_WIDTH - row.getWidth()) / 2;
            } else if (alignments.get(i) == Layout.Alignment.ALIGN_OPPOSITE) {
                x = PAPER_WIDTH - row.getWidth();
            }
            canvas.drawBitmap(row, x, y, null);
            y += row.getHeight();
        }
        // Returns whatever the device reports for the page, such as OUT_OF_PAPER.
        return jni.sdkPrnPrintPage(page);
    }

    private static Bitmap renderString(String text, PrnStrFormat format) {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(format.getTextSize());
        // The text wraps at the paper width, and the format's alignment positions each line within
        // that width.
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, PAPER_WIDTH)
                .setAlignment(format.getAli()).build();
        // An empty string gives a layout of height 0, which is raised to 1 for the same reason as
        // the page.
        Bitmap row = Bitmap.createBitmap(PAPER_WIDTH, Math.max(layout.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(row);
        canvas.drawColor(Color.WHITE);
        layout.draw(canvas);
        return row;
    }
}
