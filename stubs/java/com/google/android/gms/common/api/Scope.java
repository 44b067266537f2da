// Stand-in for Google Play services (not the real library): names an access scope that sign-in
// asks for. The sign-in stand-in only records it.
package com.google.android.gms.common.api;

public class Scope {

    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return uri;
    }
}
