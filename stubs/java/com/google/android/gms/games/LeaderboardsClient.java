// Stand-in for Google Play services (not the real library): records the best leaderboard scores of
// one account in GamesServer. The leaderboards screen is any activity answering
// ACTION_SHOW_LEADERBOARDS.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class LeaderboardsClient {

    public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";

    private final String accountName;

    LeaderboardsClient(GoogleSignInAccount account) {
        this.accountName = account.getAccountName();
    }

    public void submitScore(String leaderboardId, long score) {
        GamesServer.submitScore(accountName, leaderboardId, score);
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        TaskCompletionSource<Intent> source = new TaskCompletionSource<Intent>();
        source.setResult(new Intent(ACTION_SHOW_LEADERBOARDS));
        return source.getTask();
    }
}
