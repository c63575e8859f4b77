/*
 * Drives a full-screen WebView that shows one remote page, with a loading overlay, an error panel
 * and a refresh button. The constructor finds the views, sets up the WebView clients and settings,
 * starts the first load and then registers a broadcast receiver; onDestroy tears down the WebView
 * and that receiver. Page script sees this object as "callAndroid" and can close the activity
 * through back(). A broadcast with action "h5_pay_success" makes the controller run the page's
 * payResult(0) function. Links with payment app schemes leave the WebView for an external app, and
 * other links are reloaded with a Referer header.
 */
package com.dranetor.zhongshenyun;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class MainController implements View.OnClickListener {

    private WebView mWebView;
    private RelativeLayout rlLoading;
    private LottieAnimationView animationView;
    private RelativeLayout mErrorLayout;
    private PayReceiver mPayReceiver;


    private static final String TAG = "DaShiController";
    public static final String URL = "web_url";
    private ValueCallback<Uri[]> uploadMessageAboveL;

    private Activity activity;
    private Context mContext;
    /**
     * mHost holds the scheme and host of mUrl. initData sets it, and it is sent as the Referer on
     * in-page navigations.
     */
    private String mUrl, mHost;
    /**
     * Static, so every instance shares it. It is set by onReceivedError and cleared at each page
     * start, and it decides whether onPageFinished may hide the error panel.
     */
    private static boolean networkError = false;

    public MainController(Context context, Activity activity) {
        this.mContext = context;
        this.activity = activity;
        // initView also sets up the WebView and starts the first load through initData, so the
        // page may begin loading before the receiver is registered.
        initView();
        initReceiver();
    }

    private void initReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("h5_pay_success");
        mPayReceiver = new PayReceiver();
        // The receiver is registered on the constructor's context, and onDestroy unregisters it on
        // that same context.
        mContext.registerReceiver(mPayReceiver, filter);

    }

    protected void initView() {
        mWebView = activity.findViewById(R.id.web_view);
        rlLoading = activity.findViewById(R.id.rl_loading);
        animationView = activity.findViewById(R.id.lav_loading);
        mErrorLayout = activity.findViewById(R.id.rl_err);
        // The error panel starts hidden. The loading animation plays from asset files under the
        // loading folder.
        mErrorLayout.setVisibility(View.GONE);
        animationView.setAnimation("loading/data.json");
        animationView.setImageAssetsFolder("loading/images");
        animationView.playAnimation();
        activity.findViewById(R.id.tv_refresh).setOnClickListener(this);
        initData();
    }


    protected void initData() {
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.e(TAG, "onPageStarted: " + url);
                // Each new page starts with no error, so an earlier failure does not keep the
                // panel on screen.
                networkError = false;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e(TAG, "onReceivedError: " + failingUrl + "   errorCode:" + errorCode + "    " + description);
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Errors arrive between onPageStarted and onPageFinished. The flag set here stops
                // the next onPageFinished from hiding the panel.
                mErrorLayout.setVisibility(View.VISIBLE);
                networkError = true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!networkError) {
                    mErrorLayout.setVisibility(View.GONE);
                }
                super.onPageFinished(view, url);
                saveValues();
                // When navigation reaches about:blank, the activity closes.
                if (url.equals("about:blank") && activity != null) {
                    activity.finish();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("MAIN", "shouldOverrideUrlLoading=" + url);
                try {
                    // Links with these app schemes go through ACTION_VIEW to whichever app handles
                    // them and are kept out of the WebView.
                    if (url.startsWith("weixin://wap/pay?")) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        mContext.startActivity(intent);
                        return true;
                    } else if (url.startsWith("weixin://")) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        mContext.startActivity(intent);
                        return true;
                    } else if (url.startsWith("alipays:") || url.startsWith("alipay")) {//跳转支付宝app付款
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        mContext.startActivity(intent);
                        return true;
                    }
                } catch (Exception e) {
                    Log.e("MAIN", e.getLocalizedMessage());
                    // If no app can take the link, startActivity throws. Returning false then lets
                    // the WebView try the URL itself.
                    return false;
                }
                // Every other URL is loaded here with mHost as the Referer header. Returning true
                // keeps the WebView from loading it a second time without that header.
                Map<String, String> extraHeaders = new HashMap<>();
                extraHeaders.put("Referer", mHost);
                view.loadUrl(url, extraHeaders);
                return true;
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The loading overlay stays up until progress reaches 100 and comes back whenever
                // a new load reports less.
                if (newProgress == 100) {
                    rlLoading.setVisibility(View.GONE);
                } else {
                    rlLoading.setVisibility(View.VISIBLE);
                }
            }
        });
        String apkChannel = "sw_chaoyou_00001";
        mUrl = "https://vip.fortune-site.example/bazizhongshenyun/?apkChannel=" + apkChannel;
        try {
            URL url = new URL(mUrl);
            mHost = url.getHost();
            int index = mUrl.indexOf(mHost);
            mHost = mUrl.substring(0, index + mHost.length());
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e("MAIN", "HOST===" + mHost);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);  //允许使用js
        webSettings.setGeolocationEnabled(true);//启用地理定位

        webSettings.setAllowContentAccess(true); // 是否可访问Content Provider的资源
        webSettings.setAllowFileAccessFromFileURLs(false); //是否允许通过file url加载的Javascript读取其他的本地文件

        webSettings.setAllowUniversalAccessFromFileURLs(false);//是否允许通过file url加载的Javascript读取全部资源(包括文件,http,https)
        webSettings.setDefaultTextEncodingName("UTF-8");//设置编码格式

        webSettings.setLoadsImagesAutomatically(true);  //支持自动加载图片
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setUseWideViewPort(true);// 是否使用广视角实现自适应
        webSettings.setLoadWithOverviewMode(true);// 调整图片至适合webview的大小

        webSettings.setDomStorageEnabled(true); //是否开启DOM存储区域
        webSettings.setAllowFileAccess(true);// 是否允许访问文件
        webSettings.setAppCacheEnabled(true);//是否使用缓存
        webSettings.setSupportMultipleWindows(false);// 不支持多窗口
        webSettings.setAppCachePath(mContext.getCacheDir().getAbsolutePath());

        // Exposes the @JavascriptInterface methods below to page script as window.callAndroid. The
        // WebView calls them on a background thread, not the UI thread.
        mWebView.addJavascriptInterface(this, "callAndroid");
        // 加载页面
        mWebView.loadUrl(mUrl);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_refresh) {
            // Reloads the current page, and onPageStarted then clears the error flag before the
            // retry.
            mWebView.reload();
        }
    }

    /**
     * MainActivity calls this before its own onDestroy. The WebView cannot be used after destroy.
     */
    public void onDestroy() {
        if (mWebView != null) {
            mWebView.clearHistory();
            mWebView.destroy();
        }
        if (mPayReceiver != null) {
            mContext.unregisterReceiver(mPayReceiver);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            // The history is copied before goBack, so the entry at currentIndex - 1 is the page
            // being returned to. canGoBack guarantees that this index is at least 0.
            WebBackForwardList history = mWebView.copyBackForwardList();
            mWebView.goBack();
            // If that page's URL contains this host string, a second goBack skips past it.
            if (history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl().contains("p.qiao.baidu.com")) {
                // 跳过百度商桥页面
                mWebView.goBack();
            }
            // Consuming the key keeps MainActivity from finishing on back.
            return true;
        }
        // False hands the key back to MainActivity's default handling.
        return false;
    }


    private void saveValues() {
    }


    // H5支付成功
    public void payResult() {
        // WebView calls must run on the UI thread, so post queues the script there whatever thread
        // calls payResult.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl("javascript:payResult(0)");
            }
        });
    }

    @JavascriptInterface
    public void wxPay(String appid, String partnerId, String prepayId, String nonceStr, String timeStamp, String packageValue, String sign) {
        Log.e(TAG, "wxPay: appId:" + appid + ",partnerId:" + partnerId + ",prepayId:" + prepayId + ",timeStamp:" + timeStamp + ",nonceStr:" + nonceStr + ",packageValue:" + packageValue + ",sign:" + sign);

    }

    @JavascriptInterface
    public void aliPay(String orderId, String money, String descr, String title, String callBackUrl) {
        Log.e(TAG, "aliPay: orderId:" + orderId + ",money:" + money + ",descr:" + descr + ",title:" + title + ",callBackUrl:" + callBackUrl);

    }

    @JavascriptInterface
    public void wxShare(boolean isPyq, String title) {
        Log.e(TAG, "wxShare: friendsCircle" + isPyq + ",title:" + title);
    }

    @JavascriptInterface
    public void toMarket() {
        Log.e(TAG, "toMarket: ");
    }

    @JavascriptInterface
    public void back() {
        // Lets page script close the screen. The null check covers a controller that has no
        // activity.
        if (null != this.activity) {
            this.activity.finish();
        }
    }

    /**
     * Each broadcast with action h5_pay_success, registered in initReceiver, tells the page that a
     * payment succeeded by calling payResult.
     */
    private class PayReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("MAIN", "PayReceiver H5--------------------");
            payResult();
        }
    }
}
