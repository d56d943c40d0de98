package com.midanix.entregador;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/**
 * Servico em primeiro plano que registra a jornada e entrega cada fix,
 * em JSON, ao ouvinte da Activity; sem ouvinte, os fixos ficam num buffer.
 */
public class RastreioService extends Service {

    public static final String ACAO_INICIAR = "com.midanix.entregador.RASTREIO_INICIAR";
    public static final String ACAO_PARAR = "com.midanix.entregador.RASTREIO_PARAR";
    public static final String EXTRA_INTERVALO_MS = "intervaloMs";
    public static final String EXTRA_DISTANCIA_M = "distanciaM";

    private static final String CANAL = "rastreio-jornada";
    private static final int ID_NOTIFICACAO = 95;
    private static final String TAG = "Rota95Rastreio";

    /**
     * Destino dos fixos; enquanto for nulo, eles esperam no BUFFER.
     */
    private static Ouvinte ouvinte;
    /**
     * The buffer is guarded by the class lock. Because entregar and definirOuvinte are both
     * synchronized, buffered fixes always reach a new listener before any later fix.
     */
    private static final java.util.ArrayDeque<String> BUFFER = new java.util.ArrayDeque<>();
    private static final int LIMITE_BUFFER = 600; // ~2h a 12s por fix

    /**
     * Idade maxima do ultimo fix conhecido para ser entregue como semente.
     */
    private static final long IDADE_MAXIMA_DA_SEMENTE_MS = 5 * 60 * 1000L;

    public interface Ouvinte {
        void aoReceberFix(String json);
    }

    public static boolean estaAtivo() { return ativo; }

    /**
     * This does nothing when the service is not active; an IllegalStateException is logged, not
     * rethrown.
     */
    public static void parar(android.content.Context app) {
        if (!ativo) return;
        try {
            app.stopService(new Intent(app, RastreioService.class));
        } catch (IllegalStateException estado) {
            android.util.Log.w(TAG, "nao foi possivel parar o servico pela Activity", estado);
        }
    }

    public static synchronized void definirOuvinte(Ouvinte novo) {
        ouvinte = novo;
        if (novo == null) return;
        // The listener runs on the caller's thread for each buffered fix, oldest first, leaving
        // the buffer empty.
        while (!BUFFER.isEmpty()) {
            novo.aoReceberFix(BUFFER.poll());
        }
    }

    private static synchronized void entregar(String json) {
        if (ouvinte != null) {
            ouvinte.aoReceberFix(json);
            return;
        }
        // When the buffer is full, the oldest fix is dropped before adding. 600 fixes at 12 s each
        // is 7200 s, about two hours.
        if (BUFFER.size() >= LIMITE_BUFFER) BUFFER.poll();
        BUFFER.add(json);
    }

    private LocationManager gerente;
    private LocationListener escuta;

    /**
     * The flag is volatile because the bridge reads it from another thread.
     */
    private static volatile boolean ativo = false;

    @Override
    public int onStartCommand(Intent intencao, int flags, int inicializacao) {
        // A null intent, as sent on a sticky restart, is treated as a start.
        if (ACAO_PARAR.equals(intencao == null ? null : intencao.getAction())) {
            pararColeta();
            ativo = false;
            pararEmPrimeiroPlano();
            stopSelf();
            return START_NOT_STICKY;
        }

        // A sticky restart carries no extras, so the defaults apply: 12000 ms, and 0 m, which
        // means updates regardless of distance moved.
        long intervaloMs = intencao == null ? 12_000 : intencao.getLongExtra(EXTRA_INTERVALO_MS, 12_000);
        float distanciaM = intencao == null ? 0 : intencao.getFloatExtra(EXTRA_DISTANCIA_M, 0);

        criarCanal();
        Notification aviso = montarNotificacao();
        // startForeground must follow startForegroundService promptly. So it runs before
        // collection starts, and even when fine location is missing; from API 34 the system
        // refuses it without any location permission, and the service then stops.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Declara o tipo localizacao do servico em primeiro plano.
            try {
                startForeground(ID_NOTIFICACAO, aviso, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } catch (SecurityException semLocalizacao) {
                android.util.Log.w(TAG, "sem permissao de localizacao -- servico encerrado", semLocalizacao);
                stopSelf();
                return START_NOT_STICKY;
            }
        } else {
            startForeground(ID_NOTIFICACAO, aviso);
        }

        iniciarColeta(intervaloMs, distanciaM);
        ativo = true;

        // If the process is killed, the system recreates the service with a null intent, and
        // collection restarts with the defaults.
        return START_STICKY;
    }

    /** O usuario removeu o app da lista de recentes: a coleta para junto. */
    @Override
    public void onTaskRemoved(Intent raiz) {
        // Teardown here follows the same order as ACAO_PARAR and onDestroy: updates are removed
        // before the flag drops and the notification goes.
        pararColeta();
        ativo = false;
        pararEmPrimeiroPlano();
        stopSelf();
        super.onTaskRemoved(raiz);
    }

    /** Sai do primeiro plano e remove a notificacao. */
    private void pararEmPrimeiroPlano() {
        // STOP_FOREGROUND_REMOVE exists only from API 24; the boolean overload has the same effect
        // below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
    }

    @Override
    public void onDestroy() {
        pararColeta();
        ativo = false;
        pararEmPrimeiroPlano();
        super.onDestroy();
    }

    /** Este serviço nunca e vinculado -- so conversa por intenção. */
    @Override
    public IBinder onBind(Intent intencao) {
        return null;
    }

    private void criarCanal() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager gerenciador = getSystemService(NotificationManager.class);
        // An existing channel is left as is. IMPORTANCE_LOW shows the notification without sound.
        if (gerenciador == null || gerenciador.getNotificationChannel(CANAL) != null) return;
        NotificationChannel canal = new NotificationChannel(
                CANAL, "Jornada em andamento", NotificationManager.IMPORTANCE_LOW);
        canal.setDescription("Mostra que o Rota95 esta registrando sua rota.");
        canal.setShowBadge(false);
        gerenciador.createNotificationChannel(canal);
    }

    private Notification montarNotificacao() {
        Intent abrir = new Intent(this, MainActivity.class);
        // Tapping the notification reuses the existing MainActivity instead of stacking a new one.
        abrir.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is mandatory from API 31.
        PendingIntent porAqui = PendingIntent.getActivity(this, 0, abrir,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        return new NotificationCompat.Builder(this, CANAL)
                .setContentTitle("Jornada ativa")
                .setContentText("Registrando sua rota para a loja.")
                .setSmallIcon(R.drawable.ic_rastreio)
                .setContentIntent(porAqui)
                .setOngoing(true)
                .setSilent(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    private boolean temPermissao() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Provedores a pedir, em ordem de preferencia. `fused` so existe a
     * partir da API 31.
     */
    private static String[] provedores() {
        // The fused provider constant exists only from API 31.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{LocationManager.FUSED_PROVIDER, LocationManager.GPS_PROVIDER,
                    LocationManager.NETWORK_PROVIDER};
        }
        return new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    }

    /**
     * Entrega logo o ultimo ponto conhecido, para o primeiro ping nao
     * demorar o tempo todo de um tick.
     *
     * Manda somente o que couber na janela de cinco minutos, e entre os
     * provedores fica o mais recente.
     */
    private void semear() {
        if (gerente == null) return;
        long agora = System.currentTimeMillis();
        Location melhor = null;
        for (String candidato : provedores()) {
            // Errors are caught per provider, so one failure does not skip the rest.
            try {
                if (!gerente.isProviderEnabled(candidato)) continue;
                Location conhecido = gerente.getLastKnownLocation(candidato);
                // Fixes older than 300000 ms (five minutes) are skipped. Both times are wall-clock
                // milliseconds.
                if (conhecido == null || agora - conhecido.getTime() > IDADE_MAXIMA_DA_SEMENTE_MS) continue;
                // o mais recente vence
                if (melhor == null || conhecido.getTime() > melhor.getTime()) melhor = conhecido;
            } catch (SecurityException | IllegalArgumentException proibido) {
                android.util.Log.w(TAG, "ultima posicao indisponivel em " + candidato, proibido);
            }
        }
        if (melhor != null) entregar(paraJson(melhor));
    }

    private void iniciarColeta(long intervaloMs, float distanciaM) {
        // Any previous listener is unsubscribed first, so a second start replaces the interval
        // instead of adding a second stream.
        pararColeta();
        if (!temPermissao()) {
            android.util.Log.w(TAG, "sem localizacao precisa -- coleta nao iniciada");
            return;
        }

        gerente = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (gerente == null) return;

        escuta = new LocationListener() {
            @Override public void onLocationChanged(@NonNull Location local) {
                entregar(paraJson(local));
            }
            @Override public void onProviderEnabled(@NonNull String nome) { }
            @Override public void onProviderDisabled(@NonNull String nome) { }
            @Override public void onStatusChanged(String nome, int estado, Bundle detalhes) { }
        };

        // Assina cada provedor habilitado; uma recusa interrompe a assinatura
        // dos seguintes, mas mantem os ja assinados.
        int assinados = 0;
        try {
            for (String candidato : provedores()) {
                if (gerente.isProviderEnabled(candidato)) {
                    gerente.requestLocationUpdates(candidato, intervaloMs, distanciaM,
                            escuta, Looper.getMainLooper());
                    assinados++;
                }
            }
        } catch (SecurityException proibido) {
            // A permissao pode ser derrubada entre o check acima e aqui.
            android.util.Log.e(TAG, "permissao revogada no meio da jornada", proibido);
        } catch (IllegalArgumentException recusado) {
            android.util.Log.w(TAG, "provedor recusado por este aparelho", recusado);
        }

        if (assinados == 0) {
            android.util.Log.w(TAG, "nenhum provedor de localizacao habilitado neste aparelho");
        }
        // Seeding runs even when no provider was subscribed; semear still skips disabled
        // providers.
        semear();
    }

    private void pararColeta() {
        if (gerente != null && escuta != null) {
            try {
                gerente.removeUpdates(escuta);
            } catch (SecurityException jaSumiu) {
                // a permissao pode ter caido com o app fechado.
            }
        }
        // Both fields are cleared unconditionally, so a later call never removes a stale listener.
        escuta = null;
        gerente = null;
    }

    /**
     * Serializa o fix em JSON para a pagina.
     */
    private static String paraJson(Location l) {
        // Output looks like
        // {"lat":-23.5,"lng":-46.6,"accuracy":8.0,"speed":-1.0,...,"provider":"gps"}. Floats print
        // with a decimal point, so -1f appears as -1.0.
        return new StringBuilder(180)
                .append("{\"lat\":").append(l.getLatitude())
                .append(",\"lng\":").append(l.getLongitude())
                // -1 quando o aparelho nao informa o valor.
                .append(",\"accuracy\":").append(l.hasAccuracy() ? l.getAccuracy() : -1f)
                .append(",\"speed\":").append(l.hasSpeed() ? l.getSpeed() : -1f)
                .append(",\"heading\":").append(l.hasBearing() ? l.getBearing() : -1f)
                .append(",\"timestamp\":").append(l.getTime())
                .append(",\"provider\":\"").append(l.getProvider() == null ? "" : l.getProvider()).append("\"}")
                .toString();
    }
}
