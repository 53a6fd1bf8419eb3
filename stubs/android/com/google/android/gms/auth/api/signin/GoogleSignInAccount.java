// Stand-in for Google Play services sign-in (not served by Maven Central): only the members the app calls.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
    private final String idToken;
    private final Uri photoUrl;

    GoogleSignInAccount(String idToken, Uri photoUrl) {
        this.idToken = idToken;
        this.photoUrl = photoUrl;
    }

    public String getIdToken() { return idToken; }

    public Uri getPhotoUrl() { return photoUrl; }
}
