// Stand-in for html2bitmap's WebViewContent: the HTML to render.
package com.izettle.html2bitmap.content;

public final class WebViewContent {
    private WebViewContent() {
    }

    public static WebViewContent html(String html) {
        return new WebViewContent();
    }
}
