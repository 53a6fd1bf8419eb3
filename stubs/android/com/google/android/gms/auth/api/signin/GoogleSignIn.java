// Stand-in for Google Play services sign-in (not served by Maven Central): only the members the app calls.
// The sign-in screen is played by the host: its result Intent carries "id", "email", "displayName" and "photoUrl";
// the ID token is built from them as header.payload.signature with a base64url JSON payload (sub, email, name).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import org.json.JSONObject;

public class GoogleSignIn {
    /**
     * The activity is never used; the client only keeps the options.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra("id") == null) {
            return new Task<GoogleSignInAccount>(null, new ApiException(12501));
        }
        try {
            JSONObject claims = new JSONObject().put("sub", data.getStringExtra("id"))
                    .put("email", data.getStringExtra("email")).put("name", data.getStringExtra("displayName"));
            int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
            // The token is unsigned, unlike the library's ID tokens, which Google signs.
            String token = Base64.encodeToString("{\"alg\":\"none\"}".getBytes("UTF-8"), flags) + "."
                    + Base64.encodeToString(claims.toString().getBytes("UTF-8"), flags) + ".";
            String photo = data.getStringExtra("photoUrl");
            return new Task<GoogleSignInAccount>(new GoogleSignInAccount(token, photo == null ? null : Uri.parse(photo)), null);
        } catch (Exception e) {
            return new Task<GoogleSignInAccount>(null, new ApiException(10));
        }
    }
}
