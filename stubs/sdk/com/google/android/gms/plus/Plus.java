/*
 * Stand-in for Google Play services' Plus entry point: the Google+ service and its people part.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;

public final class Plus {
    public static final Api API = new Api("Plus.API");
    public static final People PeopleApi = new People();

    private Plus() {
    }
}
