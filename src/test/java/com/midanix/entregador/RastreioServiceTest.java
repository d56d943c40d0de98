/*
 * Drives RastreioService through Robolectric's ServiceController with the intents the bridge
 * sends. It checks the foreground notification, the LocationManager requests for GPS and network,
 * seeding from last known locations, and the buffer that holds fixes while no listener is set.
 * Before each test the static listener is pointed at fixos, so every JSON string the service emits
 * lands there. After each test limparOServico resets the listener and stops any running session.
 * rodar and limparOServico are package-visible because MainActivityTest reuses them.
 */
package com.midanix.entregador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/** The tracking service as the bridge's intents start it, with LocationManager's shadow. */
@RunWith(RobolectricTestRunner.class)
public class RastreioServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Its shadow records each provider's requests and listeners, and lets tests inject last known
     * and live locations.
     */
    private final LocationManager gerente = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
    private final List<String> fixos = new ArrayList<>();

    @Before
    public void ouvir() {
        // Enabled so the service can subscribe to network as well; assinaturas expects one request
        // on each provider.
        shadowOf(gerente).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        RastreioService.definirOuvinte(fixos::add);
    }

    /** RastreioService keeps its listener, buffer and flag in statics, which outlive a test. */
    @After
    public void limpar() {
        limparOServico();
    }

    static void limparOServico() {
        // A listener set while fixes are buffered receives them, as the buffer test shows, so this
        // no-op first drains the buffer before the listener goes back to null.
        RastreioService.definirOuvinte(json -> { });
        RastreioService.definirOuvinte(null);
        // Stopped through the same intent the bridge sends, and only if a session is running.
        if (RastreioService.estaAtivo()) rodar(new Intent(RastreioService.ACAO_PARAR));
    }

    static ServiceController<RastreioService> rodar(Intent intencao) {
        // A new instance each call, created and given startId 1; a null intent stands for a sticky
        // restart.
        return Robolectric.buildService(RastreioService.class, intencao).create().startCommand(0, 1);
    }

    private static Intent iniciar(long intervaloMs, float distanciaM) {
        return new Intent(RastreioService.ACAO_INICIAR)
                .putExtra(RastreioService.EXTRA_INTERVALO_MS, intervaloMs)
                .putExtra(RastreioService.EXTRA_DISTANCIA_M, distanciaM);
    }

    private static Location fix(String provedor, long idadeMs) {
        Location local = new Location(provedor);
        local.setLatitude(-23.5);
        local.setLongitude(-46.6);
        // Age is set on the wall-clock time the service reads, while elapsed realtime stays at
        // now.
        local.setTime(System.currentTimeMillis() - idadeMs);
        local.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return local;
    }

    private void assinaturas(long intervaloMs, float distanciaM) {
        for (String provedor : List.of(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            List<LocationRequest> pedidos = shadowOf(gerente).getLocationRequests(provedor);
            // Exactly one request per provider, with the interval and minimum distance taken from
            // the intent.
            assertEquals(provedor, 1, pedidos.size());
            assertEquals(intervaloMs, pedidos.get(0).getIntervalMillis());
            assertEquals(distanciaM, pedidos.get(0).getMinUpdateDistanceMeters(), 0);
        }
    }

    @Test
    public void iniciarSobeEmPrimeiroPlanoAssinaOsProvedoresESemeia() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(gerente).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 120_000));
        Location recente = fix(LocationManager.NETWORK_PROVIDER, 60_000);
        // Both fixes are under five minutes old, but only the newer network one (1 minute against
        // 2) is expected as the single seed.
        shadowOf(gerente).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, recente);

        ServiceController<RastreioService> servico = rodar(iniciar(5000, 10));

        Notification aviso = shadowOf(servico.get()).getLastForegroundNotification();
        assertEquals(R.drawable.ic_rastreio, aviso.getSmallIcon().getResId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(aviso.getChannelId()));
        assinaturas(5000, 10);
        assertEquals(1, fixos.size());
        assertTrue(fixos.get(0).contains("\"timestamp\":" + recente.getTime() + ",\"provider\":\"network\""));
        assertTrue(RastreioService.estaAtivo());
    }

    @Test
    public void semeiaSoFixosDeAteCincoMinutos() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // 301_000 ms is just past five minutes (300_000), so this fix is too old to seed.
        shadowOf(gerente).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 301_000));
        rodar(iniciar(5000, 10));
        assertTrue(fixos.isEmpty());
    }

    @Test
    public void semLocalizacaoPrecisaNaoColetaEParaSeOPrimeiroPlanoForRecusado() {
        // From API 34 the system refuses a location-type foreground start without any location
        // permission: the service stops instead of crashing.
        ServiceController<RastreioService> recusado = Robolectric.buildService(RastreioService.class, iniciar(5000, 10)).create();
        // startForeground now throws; the service must stop itself and never mark itself active.
        shadowOf(recusado.get()).setThrowInStartForeground(new SecurityException("sem localizacao"));
        recusado.startCommand(0, 1);
        assertTrue(shadowOf(recusado.get()).isStoppedBySelf());
        assertFalse(RastreioService.estaAtivo());

        // Without fine location the foreground start still succeeds, but no location listener is
        // registered.
        ServiceController<RastreioService> servico = rodar(iniciar(5000, 10));
        assertNotNull(shadowOf(servico.get()).getLastForegroundNotification());
        assertTrue(shadowOf(gerente).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void reinicioStickyUsaOsPadroes() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The null intent carries no extras, so the defaults of 12_000 ms and 0 m are used.
        rodar(null);
        assinaturas(12_000, 0);
    }

    @Test
    public void pararOuRemoverATarefaEncerraAColeta() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The shadow LocationManager is shared, so each round also shows the previous stop left no
        // listeners behind.
        for (boolean pelaTarefa : new boolean[]{false, true}) {
            ServiceController<RastreioService> servico = rodar(iniciar(5000, 10));
            if (pelaTarefa) {
                servico.get().onTaskRemoved(new Intent());
            } else {
                // Delivers the stop to the same running instance, with startId 2.
                servico.withIntent(new Intent(RastreioService.ACAO_PARAR)).startCommand(0, 2);
            }
            assertTrue(shadowOf(gerente).getLocationUpdateListeners().isEmpty());
            assertTrue(shadowOf(servico.get()).isForegroundStopped());
            assertTrue(shadowOf(servico.get()).getNotificationShouldRemoved());
            assertTrue(shadowOf(servico.get()).isStoppedBySelf());
            assertFalse(RastreioService.estaAtivo());
        }
    }

    @Test
    public void semOuvinteOBufferGuardaOs600MaisRecentesEmOrdem() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        rodar(iniciar(0, 0));
        // Cleared after the start so every simulated fix goes to the buffer; no last known
        // location was set, so nothing was seeded.
        RastreioService.definirOuvinte(null);
        // 601 fixes with strictly increasing times and elapsed clocks one second apart, one more
        // than the buffer holds.
        for (int n = 1; n <= 601; n++) {
            Location local = fix(LocationManager.GPS_PROVIDER, 0);
            local.setTime(n);
            local.setElapsedRealtimeNanos(n * 1_000_000_000L);
            shadowOf(gerente).simulateLocation(local);
        }
        shadowOf(Looper.getMainLooper()).idle();

        // Setting the listener hands over the buffer at once, oldest first; the 601st fix pushed
        // out timestamp 1, so the list runs from 2 to 601.
        RastreioService.definirOuvinte(fixos::add);
        assertEquals(600, fixos.size());
        assertTrue(fixos.get(0).contains("\"timestamp\":2,"));
        assertTrue(fixos.get(599).contains("\"timestamp\":601,"));
    }
}
