package com.midanix.entregador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void instalarWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    @Test
    public void abreAPaginaPermitidaComAPonteEAsBarrasPintadas() {
        ActivityController<MainActivity> controle = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controle.get();
        WebView webView = activity.getBridge().getWebView();

        assertEquals("https://app-entregas.example", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("Rota95Nativo") instanceof PonteNativa);
        int cor = ContextCompat.getColor(activity, R.color.fundoDoApp);
        assertEquals(cor, activity.getWindow().getStatusBarColor());
        assertEquals(cor, activity.getWindow().getNavigationBarColor());
    }
}
