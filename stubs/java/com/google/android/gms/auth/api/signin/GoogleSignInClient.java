// Stand-in for Google Play services (not the real library): signs the player in and out against
// the one account that GoogleSignIn keeps for the process.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class GoogleSignInClient {

    // Action of the Intent that opens the sign-in screen.
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";

    // Status of a silent sign-in when nobody is signed in.
    private static final int SIGN_IN_REQUIRED = 4;

    GoogleSignInClient() {
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        TaskCompletionSource<GoogleSignInAccount> source = new TaskCompletionSource<GoogleSignInAccount>();
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(null);
        if (account != null) {
            source.setResult(account);
        } else {
            source.setException(new ApiException(SIGN_IN_REQUIRED));
        }
        return source.getTask();
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }

    public Task<Void> signOut() {
        GoogleSignIn.setSignedInAccount(null);
        TaskCompletionSource<Void> source = new TaskCompletionSource<Void>();
        source.setResult(null);
        return source.getTask();
    }
}
