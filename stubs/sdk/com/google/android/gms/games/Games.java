/*
 * Stand-in for Google Play services' Games entry point: the games service and its achievements and
 * players parts.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;

public final class Games {
    public static final Api API = new Api("Games.API");
    public static final com.google.android.gms.games.achievement.Achievements Achievements =
            new com.google.android.gms.games.achievement.Achievements();
    public static final Players Players = new Players();

    private Games() {
    }
}
