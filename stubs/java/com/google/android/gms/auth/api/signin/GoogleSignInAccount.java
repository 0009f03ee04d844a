// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin): no Google account service; a sign-in ends cancelled unless the result Intent carries a GoogleSignInAccount.
package com.google.android.gms.auth.api.signin;

import java.io.Serializable;

/**
 * Serializable with a public constructor here; the real class is Parcelable.
 */
public class GoogleSignInAccount implements Serializable {
    private final String id;
    private final String idToken;

    public GoogleSignInAccount(String id, String idToken) {
        this.id = id;
        this.idToken = idToken;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }
}
