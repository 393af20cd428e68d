package com.dalvinor.momentslibrary.moments.view_presenter.momentWebView;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The in-app web page: shows the "url" extra of the activity's intent, following links in place.
 */
public class MomentWebViewFragment extends Fragment implements MomentWebViewContract.View {
    /**
     * The page shown now; MomentWebViewActivity steps back through it with goBack.
     */
    private static WebView webView;

    private MomentWebViewContract.Presenter presenter;

    @Override
    public void setPresenter(Object presenter) {
        this.presenter = (MomentWebViewContract.Presenter) presenter;
    }

    /**
     * Goes one page back in the shown page's history, if it has one, and says whether it did.
     */
    public static boolean goBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        String url = getActivity().getIntent().getStringExtra("url");
        if (url != null) {
            webView.loadUrl(url);
        }
        return webView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        webView = null;
        if (presenter != null) {
            presenter.detach();
        }
    }
}
