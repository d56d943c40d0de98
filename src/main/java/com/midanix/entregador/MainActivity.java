/*
 * Hosts the Capacitor WebView, exposes a PonteNativa object to its scripts as Rota95Nativo, and
 * runs the native actions that object asks for. onStart and onStop attach and detach the
 * RastreioService listener, so fixes reach the page only while the activity is visible. onDestroy
 * stops the service only when the activity is finishing. Actions go through comOrigemConfiavel,
 * which runs them on the UI thread only when the loaded page's host matches HOST_PERMITIDO.
 */
package com.midanix.entregador;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /**
     * Unico host (e seus subdominios) autorizado a acionar as acoes nativas.
     */
    private static final String HOST_PERMITIDO = "app-entregas.example";

    /**
     * Request codes that tag each permission dialog; they only need to differ from one another.
     */
    private static final int PEDIDO_NOTIFICACAO = 951;
    private static final int PEDIDO_LOCALIZACAO_PRECISA = 952;
    private static final int PEDIDO_LOCALIZACAO_DE_FUNDO = 953;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = getBridge().getWebView();
        // The object is reachable from whatever page the WebView shows, which is why PonteNativa's
        // actions check the page host first.
        webView.addJavascriptInterface(new PonteNativa(this), "Rota95Nativo");
        ajustarAsBordasDoSistema(webView);

        // A sessao da pagina vive em cookie.
        CookieManager.getInstance().setAcceptCookie(true);
    }

    /**
     * While no listener is attached, fixes wait in RastreioService's buffer, capped at 600 with
     * the oldest dropped, instead of being pushed into a hidden WebView.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Reanexa o ouvinte; os fixos acumulados no buffer sao entregues agora.
        RastreioService.definirOuvinte(this::entregarFixAoJs);
    }

    @Override
    public void onStop() {
        // Parada, a Activity solta o ouvinte; os fixos esperam no buffer ate o proximo onStart.
        RastreioService.definirOuvinte(null);
        super.onStop();
    }

    @Override
    public void onPause() {
        // Grava em disco os cookies ainda em memoria.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Clearing here too leaves no static reference to this activity in RastreioService, whose
        // listener field outlives it.
        RastreioService.definirOuvinte(null);
        // So derruba o servico ao fechar o app de verdade, nunca em rotacao.
        if (isFinishing()) RastreioService.parar(this);
        super.onDestroy();
    }

    /**
     * Location callbacks and the buffer drain can arrive off the UI thread, so the call is posted
     * there. The json is spliced in as an object literal; if the page never defined
     * __rota95NativoFix, the && short-circuits and the fix is dropped.
     */
    private void entregarFixAoJs(String json) {
        runOnUiThread(() -> {
            WebView webView = getBridge().getWebView();
            if (webView == null) return;
            webView.evaluateJavascript("window.__rota95NativoFix && window.__rota95NativoFix(" + json + ")", null);
        });
    }

    /**
     * Draws under the system bars, then sets the WebView's margins to the bar and cutout insets.
     * The bottom margin takes the larger of that inset and the keyboard's: a 48px bar with a 700px
     * keyboard gives 700.
     */
    private void ajustarAsBordasDoSistema(WebView webView) {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(webView, (view, insets) -> {
            Insets seguro = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            int teclado = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            // The cast requires the parent layout to supply margin layout params, or it throws
            // ClassCastException.
            ViewGroup.MarginLayoutParams margens = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            margens.leftMargin = seguro.left;
            margens.topMargin = seguro.top;
            margens.rightMargin = seguro.right;
            margens.bottomMargin = Math.max(seguro.bottom, teclado);
            view.setLayoutParams(margens);
            return WindowInsetsCompat.CONSUMED;
        });
        pintarAsBarrasDoSistema(webView);
        // Forces an insets pass now rather than waiting for the next system change.
        ViewCompat.requestApplyInsets(webView);
    }

    /**
     * In night mode the bars get light icons, otherwise dark ones, so the icons stay readable over
     * the app colour.
     */
    private void pintarAsBarrasDoSistema(WebView webView) {
        int cor = ContextCompat.getColor(this, R.color.fundoDoApp);
        getWindow().setStatusBarColor(cor);
        getWindow().setNavigationBarColor(cor);
        boolean escuro = (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        WindowInsetsControllerCompat controle = WindowCompat.getInsetsController(getWindow(), webView);
        controle.setAppearanceLightStatusBars(!escuro);
        controle.setAppearanceLightNavigationBars(!escuro);
    }

    /**
     * Porteiro unico das acoes nativas: roda a acao na thread de UI somente
     * se a pagina atual vier do host permitido ou de um subdominio dele.
     */
    void comOrigemConfiavel(Runnable acao) {
        // Bridge methods run on a WebView background thread, while getUrl must be read on the UI
        // thread.
        runOnUiThread(() -> {
            WebView webView = getBridge().getWebView();
            // A missing WebView, URL or host, as with about:blank, silently skips the action.
            if (webView == null) return;
            String url = webView.getUrl();
            if (url == null) return;
            String host = Uri.parse(url).getHost();
            if (host == null) return;
            // The leading dot means a.<host> passes but x<host> does not.
            if (!host.equals(HOST_PERMITIDO) && !host.endsWith("." + HOST_PERMITIDO)) {
                return; // origem que nao e nossa -- nada acontece
            }
            acao.run();
        });
    }

    void manterTelaAcesa(boolean manter) {
        if (manter) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Fine and coarse are requested together, the pair Android 12 and later expects so the user
     * can pick approximate or precise.
     */
    void garantirLocalizacaoPrecisa() {
        boolean fina = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if (fina) return;
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                PEDIDO_LOCALIZACAO_PRECISA);
    }

    void garantirPermissaoDeNotificacao() {
        // Abaixo do 33 a permissao nasce ja concedida.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        boolean jaTem = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
        if (jaTem) return;
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, PEDIDO_NOTIFICACAO);
    }

    /**
     * No dialog is shown below API 29, without fine location, or once background access is
     * granted.
     */
    void garantirLocalizacaoDeFundo() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        // A localizacao de fundo so e pedida depois da fina concedida.
        boolean temFina = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if (!temFina) return;
        if (temLocalizacaoDeFundo()) return;
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, PEDIDO_LOCALIZACAO_DE_FUNDO);
    }

    boolean temLocalizacaoDeFundo() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true;
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    boolean temSobreposicao() {
        // Below API 23 there is no canDrawOverlays; the install grants the overlay permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return android.provider.Settings.canDrawOverlays(this);
    }

    /**
     * Abre a tela de permissao de sobreposicao deste app, se ainda nao concedida.
     */
    void pedirSobreposicao() {
        if (temSobreposicao()) return;
        abrirTelaDeSobreposicao(android.provider.Settings
                .ACTION_MANAGE_OVERLAY_PERMISSION);
    }

    /**
     * Returns false instead of crashing when no settings screen exists or the start is refused;
     * pedirSobreposicao ignores the result.
     */
    private boolean abrirTelaDeSobreposicao(String acao) {
        try {
            startActivity(new Intent(acao, Uri.parse("package:" + getPackageName())));
            return true;
        } catch (android.content.ActivityNotFoundException naoExiste) {
            return false;
        } catch (SecurityException proibido) {
            return false;
        }
    }
}
