// Stand-in for Google Play services (not the real library): records achievements of one account
// in GamesServer. The achievements screen is any activity answering ACTION_SHOW_ACHIEVEMENTS.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class AchievementsClient {

    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    private final String accountName;

    AchievementsClient(GoogleSignInAccount account) {
        this.accountName = account.getAccountName();
    }

    public void unlock(String achievementId) {
        GamesServer.unlock(accountName, achievementId);
    }

    public void increment(String achievementId, int numSteps) {
        GamesServer.increment(accountName, achievementId, numSteps);
    }

    public Task<Intent> getAchievementsIntent() {
        TaskCompletionSource<Intent> source = new TaskCompletionSource<Intent>();
        source.setResult(new Intent(ACTION_SHOW_ACHIEVEMENTS));
        return source.getTask();
    }
}
