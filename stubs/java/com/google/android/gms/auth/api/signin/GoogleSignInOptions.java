// Stand-in for Google Play services (not the real library): what sign-in asks for. The sign-in
// stand-in keeps the scopes but does not check them.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN =
            new GoogleSignInOptions(Collections.<Scope>emptyList());

    private final List<Scope> scopes;

    private GoogleSignInOptions(List<Scope> scopes) {
        this.scopes = Collections.unmodifiableList(new ArrayList<Scope>(scopes));
    }

    public static final class Builder {

        private final List<Scope> scopes;

        public Builder(GoogleSignInOptions options) {
            scopes = new ArrayList<Scope>(options.scopes);
        }

        public Builder requestScopes(Scope scope) {
            scopes.add(scope);
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(scopes);
        }
    }
}
