/*
 * Forwards the system's availability events for one transport type into AndroidNetwork under that
 * transport's key. createRequest builds a NetworkRequest limited to the same transport, so the
 * callbacks this object receives match the key it reports. onAvailable stores true, while
 * onUnavailable and onLost store false, and each change is pushed through onAvailableChanged to
 * AndroidNetwork.setAvailable. The constructor reports the starting value, false, which records
 * the transport as unavailable before any event arrives.
 */
package net.pelrolor.apklauncher.network;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

public class AndroidNetworkCallback extends ConnectivityManager.NetworkCallback {

    private static final String TAG = AndroidNetworkCallback.class.getName();

    private final int _transportType;

    /**
     * Starts as false, and the three availability callbacks keep it in step with the value last
     * pushed to AndroidNetwork.
     */
    private boolean _isAvailable;

    public AndroidNetworkCallback(int transportType) {
        _transportType = transportType;
        // _isAvailable still holds its default of false here, so creating a callback marks its
        // transport as unavailable in AndroidNetwork until onAvailable arrives.
        onAvailableChanged(_isAvailable);
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);

        Log.i(TAG, "onAvailable: network=" + network);

        _isAvailable = true;
        onAvailableChanged(true);
    }

    @Override
    public void onUnavailable() {
        super.onUnavailable();

        Log.i(TAG, "onUnavailable");

        _isAvailable = false;
        onAvailableChanged(false);
    }

    /**
     * onAvailable, onUnavailable and onLost change the reported availability. The callbacks below
     * only log.
     */
    @Override
    public void onLost(Network network) {
        super.onLost(network);

        Log.i(TAG, "onLost: network=" + network);

        _isAvailable = false;
        onAvailableChanged(false);
    }

    @Override
    public void onLosing(Network network, int maxMsToLive) {
        super.onLosing(network, maxMsToLive);

        Log.i(TAG, "onUnavailable: network=" + network + ", maxMsToLive=" + maxMsToLive);
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities);

        Log.i(TAG, "onCapabilitiesChanged: network=" + network + ", networkCapabilities=" + networkCapabilities);
    }

    private void onAvailableChanged(boolean isAvailable) {
        AndroidNetwork.setAvailable(_transportType, isAvailable);
    }

    /**
     * The request names only this callback's transport, so the events it yields match the key that
     * onAvailableChanged reports.
     */
    public NetworkRequest createRequest() {
        return new NetworkRequest.Builder()
            .addTransportType(_transportType)
            .build();
    }
}
