/*
 * VPN service that runs one connection attempt on a background thread and exposes its progress
 * through connectionState, which VPNConnector polls via the local binder. onStartCommand checks
 * the profile UUID, resets the state and starts run. run logs in to the stored server and then
 * calls keepalive once a second until it fails. Whatever the outcome, run cancels the engine, sets
 * state 6 and stops the service, and a refused login also leaves a reason and flags the account
 * for logout.
 */
package app.fourG.service;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;

import app.openconnect.core.ProfileManager;
import app.utils.UserDefaults;

import java.util.Date;
import java.util.Locale;

import vpnengine.VpnEngine;

public class OpenVpnService extends VpnService {

    public Date startTime;
    public String disconnectReason;
    /**
     * 1 is set on start, 4 after the login succeeds, 5 once the first keepalive passes and 6 when
     * idle or finished. The field is volatile because the worker thread writes it while the UI
     * thread reads it.
     */
    private volatile int connectionState = 6;
    private volatile VpnEngine engine = new VpnEngine();
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binds carrying the VpnService interface action go to the platform handler; any other
        // intent, such as the one from VPNConnector, gets the LocalBinder.
        return SERVICE_INTERFACE.equals(intent.getAction()) ? super.onBind(intent) : binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only a UUID that ProfileManager created in this process passes; an unknown or missing
        // one stops the service at once.
        if (ProfileManager.get(intent.getStringExtra(getPackageName() + ".UUID")) == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        connectionState = 1;
        disconnectReason = null;
        // Each start gets a new engine, replacing the one the previous run cancelled.
        engine = new VpnEngine();
        new Thread(this::run).start();
        return START_NOT_STICKY;
    }

    private void run() {
        UserDefaults userDefaults = new UserDefaults(this);
        // The value is expected as host:port. Without a colon, server[1] throws, and the catch
        // turns that into a reason because the state is still 1.
        String[] server = userDefaults.getAnyConnectServer().split(":");
        try {
            if (engine.connect(server[0], Integer.parseInt(server[1]), userDefaults.getUserName(), userDefaults.getPassword())) {
                connectionState = 4;
                if (engine.keepalive()) {
                    startTime = new Date();
                    connectionState = 5;
                    // The loop ends once keepalive returns false, for example after stopVPN
                    // cancels the engine or the server closes the session.
                    do Thread.sleep(1000); while (engine.keepalive());
                }
            } else {
                disconnectReason = "The VPN server refused the login: the account was reset or expired.";
                userDefaults.setShouldAutoLogout(true);
                userDefaults.save();
            }
        } catch (Exception e) {
            // Errors after the login are left without a reason, so ending a live session shows no
            // dialog in VPNConnector.
            if (connectionState == 1) disconnectReason = "Could not reach the VPN server: " + e.getMessage();
        }
        engine.cancel();
        connectionState = 6;
        stopSelf();
    }

    public int getConnectionState() {
        return connectionState;
    }

    public VpnEngine.Stats getStats() {
        return engine.getStats();
    }

    public void stopVPN() {
        engine.cancel();
    }

    /**
     * Example: 3725 seconds elapsed gives 3725/3600 = 1, 62 % 60 = 2 and 5, so "1:02:05".
     */
    public static String formatElapsedTime(long startMillis) {
        long seconds = (System.currentTimeMillis() - startMillis) / 1000;
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        // exp is the largest power of unit not above bytes. For example, 1536 with si false gives
        // exp 1, 1536/1024 = 1.5, 'K' and "i", so "1.5 KiB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        return String.format(Locale.US, "%.1f %s%sB", bytes / Math.pow(unit, exp), (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1), si ? "" : "i");
    }
}
