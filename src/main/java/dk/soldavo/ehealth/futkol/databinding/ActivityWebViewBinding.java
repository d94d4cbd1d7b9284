/*
 * Wraps the web screen's layout, whose root view is itself the WebView, so getRoot and mainWebView
 * return the same object.
 */
package dk.soldavo.ehealth.futkol.databinding;

import android.view.LayoutInflater;
import android.webkit.WebView;

import dk.soldavo.ehealth.futkol.R;

public final class ActivityWebViewBinding {
    public final WebView mainWebView;

    private ActivityWebViewBinding(WebView mainWebView) {
        this.mainWebView = mainWebView;
    }

    public WebView getRoot() {
        return mainWebView;
    }

    public static ActivityWebViewBinding inflate(LayoutInflater inflater) {
        // The layout's top element must be a WebView, or this cast throws ClassCastException.
        return new ActivityWebViewBinding((WebView) inflater.inflate(R.layout.activity_web_view, null, false));
    }
}
