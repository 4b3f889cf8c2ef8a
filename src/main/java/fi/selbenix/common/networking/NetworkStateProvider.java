/*
 * Reads connectivity from ConnectivityManager's active network. While monitoring is on, it pushes
 * the result of each CONNECTIVITY_ACTION broadcast into a BehaviorSubject that listeners see only
 * through getConnectionListener. The receiver is registered on the application context, so a
 * caller that enables monitoring must disable it again for the receiver to be unregistered.
 */
package fi.selbenix.common.networking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import fi.selbenix.rxjava.Observable;
import fi.selbenix.rxjava.subjects.BehaviorSubject;

/**
 * Tells whether the device has a connection and, while monitoring, emits each change.
 */
public class NetworkStateProvider {

    private final Context context;
    private final BehaviorSubject<Boolean> connectionSubject;
    /**
     * Non-null exactly while monitoring is on. setMonitoringEnabled uses it to tell whether it is
     * on.
     */
    private BroadcastReceiver receiver;

    public NetworkStateProvider(Context context) {
        this(context, false);
    }

    public NetworkStateProvider(Context context, boolean monitoringEnabled) {
        // The application context is stored, so the receiver is registered on it rather than on
        // the context passed in.
        this.context = context.getApplicationContext();
        // Seeded with the current state so distinctUntilChanged has a baseline to compare the
        // first broadcast against.
        this.connectionSubject = BehaviorSubject.createDefault(isInternetConnectionAvailable());
        setMonitoringEnabled(monitoringEnabled);
    }

    public boolean isInternetConnectionAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Each change of the connection while monitoring is on; the state at subscription is not sent.
     */
    public Observable<Boolean> getConnectionListener() {
        // Example: seeded false, then broadcasts false, true, true give a single emission, true.
        // The seed itself is the item that skip drops.
        return connectionSubject.distinctUntilChanged().skip(1);
    }

    public void setMonitoringEnabled(boolean enabled) {
        // Enabling twice registers only once, and disabling while off does nothing.
        if (enabled && receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A broadcast carries no state here; the state is read again from
                    // ConnectivityManager each time.
                    connectionSubject.onNext(isInternetConnectionAvailable());
                }
            };
            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } else if (!enabled && receiver != null) {
            context.unregisterReceiver(receiver);
            // Cleared so that a later enable registers a fresh receiver.
            receiver = null;
        }
    }
}
