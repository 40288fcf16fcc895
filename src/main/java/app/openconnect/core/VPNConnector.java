/*
 * Binds to OpenVpnService when constructed. Once bound, it polls the service every second on the
 * handler of the constructing thread, works out per-tick traffic deltas and passes the service to
 * the subclass's onUpdate. When built with an activity context, it also shows the service's
 * disconnect reason once in a dialog. Callers must call unbind when done, which stops the polling
 * and releases the binding.
 */
package app.openconnect.core;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import app.fourG.service.OpenVpnService;
import vpnengine.VpnEngine;

public abstract class VPNConnector {

    public OpenVpnService service;
    /**
     * newStats holds the latest sample and deltaStats the change since the sample before it.
     */
    public VpnEngine.Stats newStats = new VpnEngine.Stats(), deltaStats = new VpnEngine.Stats();
    public boolean statsValid;
    private final Context context;
    private final boolean activityContext;
    private final Handler handler = new Handler();
    private AlertDialog activeDialog;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            VpnEngine.Stats stats = service.getStats();
            // Example: a previous rx of 1000 and a current rx of 4000 give a delta of 3000 bytes
            // for this one-second tick.
            deltaStats.txBytes = stats.txBytes - newStats.txBytes;
            deltaStats.rxBytes = stats.rxBytes - newStats.rxBytes;
            newStats = stats;
            statsValid = true;
            // Only with an activity context, because an AlertDialog needs an activity window to
            // show.
            if (activityContext && service.getConnectionState() == 6 && service.disconnectReason != null) {
                activeDialog = new AlertDialog.Builder(context).setMessage(service.disconnectReason).setPositiveButton("OK", null).show();
                // Cleared after showing, so the next tick does not show the same reason again.
                service.disconnectReason = null;
            }
            onUpdate(service);
            handler.postDelayed(this, 1000);
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((OpenVpnService.LocalBinder) binder).getService();
            // Runs the first tick at once instead of after a second; that tick then schedules
            // every later one.
            tick.run();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            handler.removeCallbacks(tick);
            service = null;
        }
    };

    public VPNConnector(Context context, boolean activityContext) {
        this.context = context;
        this.activityContext = activityContext;
        context.bindService(new Intent(context, OpenVpnService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public abstract void onUpdate(OpenVpnService service);

    public void stopActiveDialog() {
        if (activeDialog != null) activeDialog.dismiss();
        activeDialog = null;
    }

    public void unbind() {
        handler.removeCallbacks(tick);
        context.unbindService(connection);
    }
}
