// Stand-in for Google Play services (not the real library): the games client. This stand-in shows
// no popups, so the view given for them is not used.
package com.google.android.gms.games;

import android.view.View;

public class GamesClient {

    GamesClient() {
    }

    public void setViewForPopups(View view) {
    }
}
