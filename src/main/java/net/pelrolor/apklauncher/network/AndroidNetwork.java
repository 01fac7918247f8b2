/*
 * Keeps a process-wide record of which network transport types are reported as available and
 * reduces it to one State, where Wi-Fi wins over cellular. Callers push a flag for each transport
 * through setAvailable; every update recomputes the state, and only a real change is stored and
 * logged. All of this state lives in static fields, and getState reads the latest value.
 */
package net.pelrolor.apklauncher.network;

import android.net.NetworkCapabilities;
import android.util.Log;

import java.util.HashMap;

public class AndroidNetwork {
    private static final String TAG = AndroidNetwork.class.getName();
    /**
     * The map is keyed by NetworkCapabilities transport constants, and a transport never reported
     * counts as unavailable.
     */
    private static final HashMap<Integer, Boolean> _availableTransportTypes = new HashMap<>();
    private static State _state = State.None;

    public static void setAvailable(int transportType, boolean isAvailable) {
        _availableTransportTypes.put(transportType, isAvailable);
        onAvailableChanged();
    }

    private static void onAvailableChanged() {
        final var actualState = parseState(_availableTransportTypes);
        // An unchanged result returns early, so repeated reports of the same state neither log nor
        // touch _state.
        if (_state == actualState)
            return;

        final var prevState = _state;
        _state = actualState;

        onStateChanged(prevState, actualState);
    }

    private static void onStateChanged(State prevState, State newState) {
        Log.i(TAG, "onStateChanged: from " + prevState + " to " + newState);
    }

    public static State getState() {
        return _state;
    }

    /**
     * Wi-Fi is checked first: Wi-Fi and cellular both true give Wifi, cellular alone gives Mobile,
     * and any other transport alone gives None.
     */
    private static State parseState(HashMap<Integer, Boolean> availableTransportTypes) {
        if (availableTransportTypes.getOrDefault(NetworkCapabilities.TRANSPORT_WIFI, false))
            return State.Wifi;

        if (availableTransportTypes.getOrDefault(NetworkCapabilities.TRANSPORT_CELLULAR, false))
            return State.Mobile;

        return State.None;
    }

    public enum State {
        None(0),
        Mobile(1),
        Wifi(2);

        final int _value;

        State(int value) {
            this._value = value;
        }

        public int getValue() {
            return _value;
        }
    }
}
