/*
 * Renders a single page synchronously on the calling thread with PdfRenderer, with no zoom,
 * whereas the library decodes pages in the background with Pdfium and scrolls through the whole
 * document.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;

/**
 * Stand-in for AndroidPdfViewer's PDFView: draws one page at a time with Android's PdfRenderer,
 * a horizontal swipe (when enabled) turning pages. Where a page can't be rendered it shows the
 * file name.
 */
public class PDFView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private File mFile;
    private int mPage;
    private int mPageCount;
    private boolean mSwipe;
    private Bitmap mBitmap;
    private float mDownX;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextSize(16 * getResources().getDisplayMetrics().density);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public class Configurator {

        private final File file;
        private int defaultPage;
        /**
         * Swipe stays off unless enabled here, while the library's configurator enables it by
         * default.
         */
        private boolean swipe;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        public Configurator enableSwipe(boolean enable) {
            swipe = enable;
            return this;
        }

        public void load() {
            mFile = file;
            mSwipe = swipe;
            mPageCount = 0;
            showPage(defaultPage);
        }
    }

    private void showPage(int page) {
        mPage = page;
        mBitmap = null;
        ParcelFileDescriptor fd = null;
        try {
            fd = ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer renderer = new PdfRenderer(fd);
            fd = null; // the renderer owns it now
            try {
                mPageCount = renderer.getPageCount();
                PdfRenderer.Page p = renderer.openPage(page);
                Bitmap bitmap = Bitmap.createBitmap(p.getWidth() * 2, p.getHeight() * 2, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
                p.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                p.close();
                mBitmap = bitmap;
            } finally {
                renderer.close();
            }
        } catch (Throwable e) {
            // not a readable PDF here: the file name is shown instead
            mBitmap = null;
            if (fd != null) {
                try {
                    fd.close();
                } catch (Exception ignored) {
                }
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap != null) {
            float scale = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
            int w = (int) (mBitmap.getWidth() * scale);
            int h = (int) (mBitmap.getHeight() * scale);
            int left = (getWidth() - w) / 2;
            canvas.drawBitmap(mBitmap, null, new Rect(left, 0, left + w, h), mPaint);
        } else if (mFile != null) {
            mPaint.setColor(Color.DKGRAY);
            canvas.drawText(mFile.getName(), getPaddingLeft() + 16, getPaddingTop() + mPaint.getTextSize() * 2, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mSwipe || mPageCount < 2) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - mDownX;
            if (Math.abs(dx) > getWidth() / 4f) {
                int page = mPage + (dx < 0 ? 1 : -1);
                if (page >= 0 && page < mPageCount) {
                    showPage(page);
                }
            }
        }
        return true;
    }
}
