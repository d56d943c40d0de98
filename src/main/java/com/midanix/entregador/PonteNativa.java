/*
 * Bridge that page JavaScript calls as Rota95Nativo, on a WebView background thread. Action
 * methods wrap their work in MainActivity.comOrigemConfiavel, so they run on the UI thread and
 * only for a page from the allowed host; query methods answer directly without that check. iniciar
 * and parar send intents to RastreioService, whose fixes return to the page through MainActivity,
 * not through this object.
 */
package com.midanix.entregador;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.JavascriptInterface;

import androidx.core.content.ContextCompat;

/**
 * Interface exposta a pagina sob o nome Rota95Nativo. As acoes passam
 * pelo porteiro comOrigemConfiavel da Activity.
 */
public class PonteNativa {

    /**
     * Versao da ponte, lida pela pagina.
     */
    private static final int VERSAO = 5;

    private final MainActivity activity;

    PonteNativa(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * JavaScript numbers arrive as doubles and the casts truncate: 12000.7 ms becomes 12000, and
     * NaN becomes 0. Both extras are always set here, so the service's 12000 ms and 0 m defaults
     * never apply to this intent.
     */
    @JavascriptInterface
    public void iniciar(double intervaloMs, double distanciaM) {
        activity.comOrigemConfiavel(() -> {
            Intent intencao = new Intent(activity, RastreioService.class);
            intencao.setAction(RastreioService.ACAO_INICIAR);
            intencao.putExtra(RastreioService.EXTRA_INTERVALO_MS, (long) intervaloMs);
            intencao.putExtra(RastreioService.EXTRA_DISTANCIA_M, (float) distanciaM);
            // Pede a permissao de notificacao antes de subir o servico em
            // primeiro plano.
            activity.garantirPermissaoDeNotificacao();
            // The permission request is asynchronous, so the service starts at once either way and
            // calls startForeground before collecting.
            ContextCompat.startForegroundService(activity, intencao);
        });
    }

    @JavascriptInterface
    public void parar() {
        activity.comOrigemConfiavel(() -> {
            Intent intencao = new Intent(activity, RastreioService.class);
            intencao.setAction(RastreioService.ACAO_PARAR);
            // startService is used because the stop path never calls startForeground, which
            // startForegroundService would require.
            activity.startService(intencao);
        });
    }

    @JavascriptInterface
    public boolean ativo() {
        return RastreioService.estaAtivo();
    }

    @JavascriptInterface
    public void manterTelaAcesa(boolean manter) {
        activity.comOrigemConfiavel(() -> activity.manterTelaAcesa(manter));
    }

    @JavascriptInterface
    public boolean temPermissaoLocalizacao() {
        // Gives the same answer as temLocalizacaoPrecisa; a coarse-only grant reports false.
        return temLocalizacaoPrecisa();
    }

    @JavascriptInterface
    public boolean temLocalizacaoPrecisa() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    @JavascriptInterface
    public void pedirLocalizacaoPrecisa() {
        activity.comOrigemConfiavel(activity::garantirLocalizacaoPrecisa);
    }

    @JavascriptInterface
    public boolean temPermissaoNotificacao() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    @JavascriptInterface
    public void pedirPermissaoNotificacao() {
        activity.comOrigemConfiavel(activity::garantirPermissaoDeNotificacao);
    }

    @JavascriptInterface
    public boolean temLocalizacaoDeFundo() {
        return activity.temLocalizacaoDeFundo();
    }

    @JavascriptInterface
    public void pedirLocalizacaoDeFundo() {
        activity.comOrigemConfiavel(activity::garantirLocalizacaoDeFundo);
    }

    @JavascriptInterface
    public boolean temSobreposicao() {
        return activity.temSobreposicao();
    }

    @JavascriptInterface
    public void pedirSobreposicao() {
        activity.comOrigemConfiavel(activity::pedirSobreposicao);
    }

    @JavascriptInterface
    public int versao() {
        return VERSAO;
    }
}
