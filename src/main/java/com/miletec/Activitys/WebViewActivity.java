/*
 * Loads one web page into a WebView, chosen by the integer "type" extra. Types 0 to 3 append a
 * fixed path to the server host from DensityUtil and set a fixed header title. Type 4 takes both
 * the full URL and the title from the intent. onCreate builds the URL, sets up the header,
 * configures the WebView and starts the load, then installs a client that keeps link navigation
 * inside this view and logs errors and page completion.
 */
package com.miletec.Activitys;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.miletec.R;
import com.miletec.Utils.DensityUtil;
import com.miletec.Utils.RippleView;
import com.miletec.Utils.SystemBarTintActivity;

public class WebViewActivity extends SystemBarTintActivity {

    WebView mWebView_huodong;

    /**
     * Chooses which page is shown; it is 0 when the intent carries no "type" extra.
     */
    int type;
    String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        mWebView_huodong = (WebView) findViewById(R.id.wv_huodong);

        type = getIntent().getIntExtra("type", 0);
        // Every built-in page uses plain http on the DensityUtil host. An unknown type leaves the
        // URL at the host root and never calls initialTop, so no title or back handler is set.
        url = "http://" + DensityUtil.REQUEST_SERVERADRESS;
        switch (type) {
            case 0:
                url = url + "/api/about.html";
                initialTop("关于蜂秀");
                break;
            case 1:
                url = url + "/api/RegistrationAgreement.html";
                initialTop("注册协议");
                break;
            case 2:
                // The phone brand goes in as a query value, giving ".../course.html?phoneModel="
                // followed by the brand string.
                url = url + "/api101/video/course.html" + "?phoneModel=" + DensityUtil.GetPhoneBrand();
                initialTop("教程");
                break;
            case 3:
                url = url + "/api/activity.html";
                initialTop("活动");
                break;
            case 4:
                // The URL is replaced rather than appended to, so the caller must put a complete
                // URL in "gotourl"; if that extra is absent, url becomes null.
                url = getIntent().getStringExtra("gotourl");
                initialTop(getIntent().getStringExtra("toptitle"));
                break;
            default:
                break;
        }

        mWebView_huodong = (WebView) findViewById(R.id.wv_huodong);

        mWebView_huodong.getSettings().setUseWideViewPort(true);
        mWebView_huodong.getSettings().setLoadWithOverviewMode(true);
        mWebView_huodong.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebView_huodong.getSettings().setJavaScriptEnabled(true);
        mWebView_huodong.getSettings().setSupportZoom(true);
        mWebView_huodong.loadUrl(url);

        mWebView_huodong.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Log.d("mWebView_huodong", "mWebView_huodong  error");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d("mWebView_huodong", "mWebView_huodong  finish");
            }
        });
    }

    /**
     * Fills the header text and makes the back ripple view close the activity; the back handler
     * exists only for the types that call this method.
     */
    public void initialTop(String showText) {
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(showText);
        RippleView iv_back = (RippleView) findViewById(R.id.rippleviewback);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        mWebView_huodong.reload();
        super.onPause();
    }

}
