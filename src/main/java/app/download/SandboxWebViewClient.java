/*
 * WebView client that answers every intercepted request except data: URLs with an empty 403
 * response. It also cancels navigation except main-frame loads of the bundled simulator.html page
 * that carry a fragment.
 */
package app.download;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.util.Collections;

public final class SandboxWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        // Returning true cancels the load, so only a main-frame move to the same page with a
        // fragment, such as simulator.html#step2, goes ahead.
        return !request.isForMainFrame() || url.getFragment() == null
                || !"https://appassets.androidplatform.net/simulator.html"
                        .equals(url.buildUpon().fragment(null).build().toString());
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Null lets the WebView load data: URLs itself; anything else gets an empty text/plain
        // body with status 403.
        return "data".equals(request.getUrl().getScheme())
                ? null
                : new WebResourceResponse("text/plain", "utf-8", 403, "Blocked",
                        Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }
}
