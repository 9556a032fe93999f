/*
 * Stand-in for Google Play services' Players: the one local player that the stand-in signs in.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public class Players {
    public String getCurrentPlayerId(GoogleApiClient client) {
        if (!client.hasConnectedApi(Games.API)) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        return "player-1";
    }
}
