// Stand-in for html2bitmap, a renderer that can't run here: it gives a plain blank bitmap of the
// requested width.
package com.izettle.html2bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.izettle.html2bitmap.content.WebViewContent;

public final class Html2Bitmap {
    private final int width;

    private Html2Bitmap(int width) {
        this.width = width;
    }

    /**
     * Always a blank white bitmap 100 pixels tall, unlike html2bitmap, which renders the HTML
     * content.
     */
    public Bitmap getBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(width, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }

    public static final class Builder {
        private int width;

        public Builder setContext(Context context) {
            return this;
        }

        public Builder setContent(WebViewContent content) {
            return this;
        }

        public Builder setBitmapWidth(int width) {
            this.width = width;
            return this;
        }

        public Html2Bitmap build() {
            return new Html2Bitmap(width);
        }
    }
}
