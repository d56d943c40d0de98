/*
 * Exercises MainActivity under Robolectric the way the loaded page would. It fetches the
 * JavaScript interface registered on the bridge's WebView and calls its methods directly. Shadows
 * then show the effects: window flags, permission requests, started activities and services, and
 * evaluated JavaScript. Service intents the bridge emits are only recorded by the application
 * shadow, so tests replay them through RastreioServiceTest.rodar to make the service's static
 * state change. The After hook reuses that class's cleanup so one test's tracking session or
 * listener cannot reach the next.
 */
package com.midanix.entregador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;

/** The app as the page sees it: MainActivity started, the bridge called as window.Rota95Nativo. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Permission grants and started or stopped services are recorded on this application's shadow,
     * not on the activity's.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controle;
    private MainActivity activity;
    private WebView webView;
    private PonteNativa ponte;

    @Before
    public void abrirOApp() {
        PackageInfo pacoteDoWebView = new PackageInfo();
        pacoteDoWebView.packageName = "com.android.webview";
        pacoteDoWebView.versionName = "120.0.6099.0";
        // Registered before the activity is built, so it is in place when setup() creates the
        // WebView.
        ShadowWebView.setCurrentWebViewPackage(pacoteDoWebView);
        // setup() runs create, start, resume and visible, so the start page is already loaded and
        // the interface registered when each test begins.
        controle = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controle.get();
        webView = activity.getBridge().getWebView();
        // Looked up under the name the page uses; a null here means the bridge was never added,
        // which the first test checks.
        ponte = (PonteNativa) shadowOf(webView).getJavascriptInterface("Rota95Nativo");
    }

    @After
    public void limparOEstadoDoServico() {
        // Runs after every test, including failed ones, so a running session or a listener holding
        // this test's objects never carries over.
        RastreioServiceTest.limparOServico();
    }

    @Test
    public void abreAPaginaPermitidaComAPonteEAsBarrasPintadas() {
        // The shadow keeps the last URL passed to loadUrl, so the start page is checked without
        // any network.
        assertEquals("https://app-entregas.example", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(ponte);
        assertTrue(CookieManager.getInstance().acceptCookie());
        int cor = ContextCompat.getColor(activity, R.color.fundoDoApp);
        assertEquals(cor, activity.getWindow().getStatusBarColor());
        assertEquals(cor, activity.getWindow().getNavigationBarColor());

        // Bar and keyboard at the bottom: the larger wins.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
                .build();
        // Top margin comes from the system bars (24); bottom is the larger of bar and keyboard,
        // max(48, 300) = 300.
        webView.dispatchApplyWindowInsets(insets.toWindowInsets());
        ViewGroup.MarginLayoutParams margens = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
        assertEquals(24, margens.topMargin);
        assertEquals(300, margens.bottomMargin);
    }

    @Test
    public void soOHostPermitidoESeusSubdominiosAcionamAPonte() {
        // This host only ends with the allowed name's text and is neither it nor a subdomain, so
        // the call must leave the flag off; the subdomain below turns it on.
        webView.loadUrl("https://outroapp-entregas.example/");
        ponte.manterTelaAcesa(true);
        assertFalse(telaAcesa());

        webView.loadUrl("https://loja.app-entregas.example/rota");
        ponte.manterTelaAcesa(true);
        assertTrue(telaAcesa());
    }

    @Test
    public void manterTelaAcesaLigaEDesligaAFlag() {
        ponte.manterTelaAcesa(true);
        assertTrue(telaAcesa());
        ponte.manterTelaAcesa(false);
        assertFalse(telaAcesa());
    }

    private boolean telaAcesa() {
        // Masks just FLAG_KEEP_SCREEN_ON, so other window flags cannot change the result.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void iniciarEPararAJornadaPelaPagina() {
        // With fine location already granted, the first permission the start asks for is
        // notifications.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The fractional interval arrives in the intent as 5000 ms, dropping the .9, and the
        // distance as 10f.
        ponte.iniciar(5000.9, 10);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, ultimoPedido());
        Intent inicio = shadowOf(app).getNextStartedService();
        assertEquals(RastreioService.ACAO_INICIAR, inicio.getAction());
        assertEquals(5000L, inicio.getLongExtra(RastreioService.EXTRA_INTERVALO_MS, 0));
        assertEquals(10f, inicio.getFloatExtra(RastreioService.EXTRA_DISTANCIA_M, 0), 0);
        // The recorded intent has not been delivered; running it sets the service's active flag,
        // which ativo() reads.
        RastreioServiceTest.rodar(inicio);
        assertTrue(ponte.ativo());

        ponte.parar();
        Intent parada = shadowOf(app).getNextStartedService();
        assertEquals(RastreioService.ACAO_PARAR, parada.getAction());
        RastreioServiceTest.rodar(parada);
        assertFalse(ponte.ativo());
    }

    @Test
    public void fecharOAppParaAJornada() {
        // Started directly rather than through the bridge; destroying a finishing activity must
        // then produce a stopService for RastreioService.
        RastreioServiceTest.rodar(new Intent(RastreioService.ACAO_INICIAR));
        activity.finish();
        controle.pause().stop().destroy();
        assertEquals(RastreioService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void statusDaPonte() {
        assertFalse(ponte.ativo());
        // The version the page can read; it changes together with what the bridge offers.
        assertEquals(5, ponte.versao());
    }

    @Test
    public void permissoesDeLocalizacao() {
        // Nothing is granted yet, so both checks and the background request start from a clean
        // permission state.
        assertFalse(ponte.temLocalizacaoPrecisa());
        // Background location is asked only once fine location is granted.
        ponte.pedirLocalizacaoDeFundo();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        ponte.pedirLocalizacaoPrecisa();
        // From Android 12 a fine-only request is ignored: coarse goes with it.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Fine location alone counts as location permission, while background stays false until
        // granted separately.
        assertTrue(ponte.temPermissaoLocalizacao());
        assertFalse(ponte.temLocalizacaoDeFundo());
        ponte.pedirLocalizacaoDeFundo();
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, ultimoPedido());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertTrue(ponte.temLocalizacaoDeFundo());
    }

    @Test
    public void permissaoDeNotificacao() {
        assertFalse(ponte.temPermissaoNotificacao());
        ponte.pedirPermissaoNotificacao();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, ultimoPedido());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(ponte.temPermissaoNotificacao());
    }

    private String ultimoPedido() {
        // Reads only the first permission of the last request, and throws if no request has been
        // made.
        return shadowOf(activity).getLastRequestedPermission().requestedPermissions[0];
    }

    @Test
    public void sobreposicaoAbreATelaDoSistemaSoSeFaltar() {
        assertFalse(ponte.temSobreposicao());
        ponte.pedirSobreposicao();
        // getNextStartedActivity removes the intent from the queue, so the later null checks see
        // only new starts.
        Intent tela = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, tela.getAction());
        assertEquals(Uri.parse("package:com.midanix.entregador"), tela.getData());

        // Where no such screen exists the call returns quietly.
        shadowOf(app).checkActivities(true);
        // With resolution checks on, the shadow refuses intents that no activity handles, as the
        // overlay screen is here.
        ponte.pedirSobreposicao();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once overlays are allowed, no screen is opened even with resolution checks off again.
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(ponte.temSobreposicao());
        shadowOf(app).checkActivities(false);
        ponte.pedirSobreposicao();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void fixosChegamAPaginaOuEsperamAteAActivityVoltar() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // An interval of 0 keeps the service from holding back quick successive fixes.
        RastreioServiceTest.rodar(new Intent(RastreioService.ACAO_INICIAR).putExtra(RastreioService.EXTRA_INTERVALO_MS, 0L));
        LocationManager gerente = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);

        shadowOf(gerente).simulateLocation(fix(1));
        // Idling the main looper runs the posted delivery, which is what records the evaluated
        // JavaScript.
        shadowOf(Looper.getMainLooper()).idle();
        // The && guard calls the page function only if the page has defined it, so an early fix
        // cannot raise a script error.
        assertEquals("window.__rota95NativoFix && window.__rota95NativoFix(" + json(1) + ")",
                shadowOf(webView).getLastEvaluatedJavascript());

        // While paused and stopped, fixes 2 and 3 must be held instead of evaluated.
        controle.pause().stop();
        shadowOf(gerente).simulateLocation(fix(2));
        shadowOf(gerente).simulateLocation(fix(3));
        shadowOf(Looper.getMainLooper()).idle();
        // Fix 3 not being last evaluated shows nothing was sent while stopped.
        assertFalse(shadowOf(webView).getLastEvaluatedJavascript().contains(json(3)));
        // Buffered fixes reach the page in order when the activity starts again.
        controle.restart().start();
        // Fix 3 being evaluated last after restart shows the buffer was replayed oldest first.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains(json(3)));
    }

    /**
     * Each n moves the longitude by n and both clocks forward by n minutes, so every fix differs
     * from the others.
     */
    private static Location fix(int n) {
        Location local = new Location(LocationManager.GPS_PROVIDER);
        local.setLatitude(-23.5);
        local.setLongitude(-46.6 + n);
        local.setAccuracy(8);
        local.setTime(1_700_000_000_000L + n * 60_000L);
        local.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + n * 60_000_000_000L);
        return local;
    }

    private static String json(int n) {
        // Built with the same double sum as fix, so the longitude text matches however the sum
        // rounds. fix never sets speed or heading, so the page receives -1.0 for both.
        return "{\"lat\":-23.5,\"lng\":" + (-46.6 + n) + ",\"accuracy\":8.0,\"speed\":-1.0,\"heading\":-1.0,"
                + "\"timestamp\":" + fix(n).getTime() + ",\"provider\":\"gps\"}";
    }
}
