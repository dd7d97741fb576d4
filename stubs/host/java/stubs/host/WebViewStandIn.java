/*
 * Stand-in for the platform WebView under Robolectric, whose own WebView loads nothing. loadUrl and
 * postUrl fetch the page over HTTP with the cookies of android.webkit.CookieManager and call the
 * WebViewClient's onPageStarted and onPageFinished on the main thread. Of JavaScript it runs the
 * app's one script, window.X.processHTML('<head>'+document.getElementsByTagName('html')[0]
 * .innerHTML+'</head>'): it calls interface X on a thread of its own with the page's DOM as a
 * browser serialises it (parsed here by jsoup).
 */
package stubs.host;

import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(WebView.class)
public class WebViewStandIn extends ShadowWebView {

    private static final Pattern SCRIPT = Pattern.compile(
            "javascript:window\\.(\\w+)\\.processHTML\\('<head>'\\+document\\.getElementsByTagName\\('html'\\)\\[0\\]\\.innerHTML\\+'</head>'\\);");
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @RealObject
    private WebView webView;
    private volatile String page = "";

    /** The document last loaded, as the server sent it. */
    public String getPage() {
        return page;
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        Matcher script = SCRIPT.matcher(url);
        if (script.matches()) {
            final Object bridge = getJavascriptInterface(script.group(1));
            Document document = Jsoup.parse(page);
            document.outputSettings().prettyPrint(false);
            final String html = "<head>" + document.selectFirst("html").html() + "</head>";
            new Thread(() -> {
                try {
                    // Like the real bridge, it reaches the method whatever the class's access.
                    Method processHTML = bridge.getClass().getMethod("processHTML", String.class);
                    processHTML.setAccessible(true);
                    processHTML.invoke(bridge, html);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }).start();
        } else if (!url.startsWith("javascript:")) {
            super.loadUrl(url);
            load(url, HttpRequest.newBuilder(URI.create(url)).GET());
        }
    }

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        super.loadUrl(url);
        load(url, HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofByteArray(postData)));
    }

    private void load(final String url, final HttpRequest.Builder request) {
        final Handler main = new Handler(Looper.getMainLooper());
        final WebViewClient client = getWebViewClient();
        main.post(() -> {
            if (client != null) {
                client.onPageStarted(webView, url, null);
            }
        });
        final CookieManager cookies = CookieManager.getInstance();
        String cookie = cookies.getCookie(url);
        if (cookie != null) {
            request.header("Cookie", cookie);
        }
        new Thread(() -> {
            try {
                HttpResponse<byte[]> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
                for (String setCookie : response.headers().allValues("Set-Cookie")) {
                    cookies.setCookie(url, setCookie);
                }
                page = new String(response.body(), StandardCharsets.UTF_8);
            } catch (IOException | InterruptedException e) {
                // As a browser's error page, it holds none of the site's text.
                page = "<html><body>" + e + "</body></html>";
            }
            main.post(() -> {
                if (client != null) {
                    client.onPageFinished(webView, url);
                }
            });
        }).start();
    }
}
