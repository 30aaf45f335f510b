package com.facebook.login;

import com.facebook.AccessToken;

/** Stand-in for the Facebook SDK's login result (the SDK is not served here; a is its token, as the app calls it). */
public final class o {
    public final AccessToken a;

    public o(AccessToken token) {
        this.a = token;
    }
}
