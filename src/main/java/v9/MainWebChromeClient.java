package v9;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import s3.app.ui.WebViewActivity;

// window.open and target=_blank from the page: the new window's URL opens in WebViewActivity, or in the
// outside browser when it is a web page outside the remote host.
public class MainWebChromeClient extends WebChromeClient {
    private final Activity activity;

    public MainWebChromeClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        WebView newWindow = new WebView(activity);
        newWindow.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView window, String url) {
                if (WebViewActivity.openOutside(activity, url))
                    return true;
                Intent intent = new Intent(activity, WebViewActivity.class);
                intent.putExtra("url", url);
                activity.startActivity(intent);
                return true;
            }
        });
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(newWindow);
        resultMsg.sendToTarget();
        return true;
    }
}
