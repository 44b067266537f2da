// Stand-in for Google Play services (not the real library): a signed-in player, known here only
// by account name.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String accountName;

    public GoogleSignInAccount(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountName() {
        return accountName;
    }

    @Override
    public String toString() {
        return "GoogleSignInAccount{" + accountName + "}";
    }
}
