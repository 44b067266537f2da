// Stand-in for Google Play services (not the real library): the sign-in service. It keeps one
// signed-in account for the process. The sign-in screen is any activity answering the Intent of
// GoogleSignInClient.getSignInIntent(); its result data signs in the account named by the extra
// AccountManager.KEY_ACCOUNT_NAME.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class GoogleSignIn {

    private static GoogleSignInAccount signedInAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedInAccount;
    }

    // data is the result of the sign-in screen; null when the player backed out.
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        TaskCompletionSource<GoogleSignInAccount> source = new TaskCompletionSource<GoogleSignInAccount>();
        if (data == null) {
            source.setException(new ApiException(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
            return source.getTask();
        }
        String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (accountName == null) {
            source.setException(new ApiException(GoogleSignInStatusCodes.SIGN_IN_FAILED));
            return source.getTask();
        }
        GoogleSignInAccount account = new GoogleSignInAccount(accountName);
        setSignedInAccount(account);
        source.setResult(account);
        return source.getTask();
    }

    static synchronized void setSignedInAccount(GoogleSignInAccount account) {
        signedInAccount = account;
    }
}
