/*
 * Exercises Google Play sign-in, achievements and leaderboards, and cloud saves, including
 * snapshot conflict resolution. GamesServer keeps static per-player state that is reset before
 * each test, and the sign-in client is signed out after each test. Sign-in is driven by answering
 * the sign-in screen that the game starts with request code 9001. The helper hear checks the exact
 * native calls made since the last check and then clears them, so every step is checked on its
 * own.
 */
package com.belrelio.subdivision;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.GamesServer;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
    @Before
    public void emptyServer() {
        // GamesServer's state is static and would otherwise carry over from one test to the next.
        GamesServer.reset();
    }

    @After
    public void signOut() {
        // Signing out after each test keeps one test's account from being seen as signed in by the
        // next.
        GoogleSignIn.getClient(null, null).signOut();
    }

    @Test
    public void signInAnswersReachNative() {
        GameActivity game = Game.start();
        Game.forget();
        signIn(game, "player");
        assertTrue(GameServices.isLoggedInToGooglePlay());
        // Native hears a sign-out as a sign-in failure.
        GameServices.signOutFromGoolePlay();
        hear("notifyGooglePlaySignInFailure()");
        assertFalse(GameServices.isLoggedInToGooglePlay());

        GameServices.signInToGooglePlay();
        // A cancelled sign-in fails quietly, with no dialog.
        answer(game, Activity.RESULT_CANCELED, null);
        hear("notifyGooglePlaySignInFailure()");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        GameServices.signInToGooglePlay();
        // An OK result that carries no account name still fails, and this time a dialog explains
        // it.
        answer(game, Activity.RESULT_OK, new Intent());
        hear("notifyGooglePlaySignInFailure()");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(game.getString(R.string.gamehelper_sign_in_failed), shadowOf(dialog).getMessage().toString());
        assertFalse(GameServices.isLoggedInToGooglePlay());
    }

    @Test
    public void achievementsAndScoresReachTheServerOnlySignedIn() {
        GameActivity game = Game.start();
        Game.forget();
        // While signed out, nothing reaches the server and neither screen is started.
        play();
        assertTrue(GamesServer.unlockedAchievements.isEmpty());
        assertTrue(GamesServer.achievementSteps.isEmpty());
        assertTrue(GamesServer.bestScores.isEmpty());
        GameServices.openAchievements();
        GameServices.openLeaderBoards();
        assertNull(shadowOf(game).getNextStartedActivityForResult());

        signIn(game, "player");
        play();
        // The server keys its records by the signed-in player's account name.
        assertEquals(Collections.singleton("unlocked"), GamesServer.unlockedAchievements.get("player"));
        assertEquals(Collections.singletonMap("steps", 3), GamesServer.achievementSteps.get("player"));
        assertEquals(Collections.singletonMap("board", 1200L), GamesServer.bestScores.get("player"));
        GameServices.openAchievements();
        screen(game, 5001, AchievementsClient.ACTION_SHOW_ACHIEVEMENTS);
        GameServices.openLeaderBoards();
        screen(game, 5002, LeaderboardsClient.ACTION_SHOW_LEADERBOARDS);
    }

    @Test
    public void cloudSavesRoundTripSignedInAndFailSignedOut() {
        GameActivity game = Game.start();
        Game.forget();
        signIn(game, "player");
        GameServices.saveToCloud("slot", "abc".getBytes());
        hear("saveDataToCloudCallback(slot, true)");
        GameServices.loadFromCloud("slot");
        hear("loadSaveDataFromCloudCallback(slot, 3 bytes: abc, true)");
        GameServices.loadFromCloud("never");
        // A slot that was never saved loads as zero bytes, and the load still counts as a success.
        hear("loadSaveDataFromCloudCallback(never, 0 bytes: , true)");

        GameServices.signOutFromGoolePlay();
        hear("notifyGooglePlaySignInFailure()");
        // Signed out, both save and load report failure to native.
        GameServices.saveToCloud("slot", "xyz".getBytes());
        hear("saveDataToCloudCallback(slot, false)");
        GameServices.loadFromCloud("slot");
        hear("loadSaveDataFromCloudCallback(slot, 0 bytes: , false)");
    }

    @Test
    public void conflictsKeepTheLaterSnapshotAndFailAfterFourResolves() {
        Game.start();
        Game.forget();
        Snapshot older = snapshot("old", 1000);
        Snapshot later = snapshot("new", 2000);
        // Both orders are tried, so the kept snapshot is chosen by its time stamp, not by its
        // position in the conflict.
        for (Snapshot[] pair : new Snapshot[][] {{older, later}, {later, older}}) {
            ConflictingServer server = new ConflictingServer(pair[0], pair[1], 1);
            CloudSaveHelper.loadSaveData("slot", server);
            hear("loadSaveDataFromCloudCallback(slot, 3 bytes: new, true)");
            assertEquals(1, server.resolves);
            assertSame(later, server.kept);
        }

        // A server whose conflicts never end: the helper stops after four resolves and reports a
        // failed load.
        ConflictingServer endless = new ConflictingServer(older, later, Integer.MAX_VALUE);
        CloudSaveHelper.loadSaveData("slot", endless);
        hear("loadSaveDataFromCloudCallback(slot, 0 bytes: , false)");
        assertEquals(4, endless.resolves);
    }

    private static void play() {
        GameServices.unlockAchievement("unlocked");
        GameServices.incrementAchievement("steps", 3);
        GameServices.submitLeaderboardScore("board", 1200);
        // Runs the tasks the calls above queued before the server is checked.
        Game.idle();
    }

    /** The game started the screen for this action with this request code. */
    private static Intent screen(GameActivity game, int requestCode, String action) {
        // Takes the next screen started for a result; if none was started this is null, and
        // reading it fails the test.
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        assertEquals(action, started.intent.getAction());
        return started.intent;
    }

    /** Signs the account in through the sign-in screen, as the player would. */
    private static void signIn(GameActivity game, String account) {
        GameServices.signInToGooglePlay();
        answer(game, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
        hear("notifyGooglePlaySignIn()");
    }

    /** Answers the sign-in screen that the game started. */
    private static void answer(GameActivity game, int resultCode, Intent data) {
        // 9001 is the request code the game uses for its sign-in screen.
        Intent signInScreen = screen(game, 9001, GoogleSignInClient.ACTION_SIGN_IN);
        shadowOf(game).receiveResult(signInScreen, resultCode, data);
    }

    /** Native heard exactly these calls since the last check. */
    private static void hear(String... calls) {
        assertEquals(Arrays.asList(calls), Game.heard());
        Game.forget();
    }

    private static Snapshot snapshot(String data, long lastModified) {
        return new Snapshot(new SnapshotMetadata("slot", lastModified), new SnapshotContents(data.getBytes()));
    }

    /** A server whose open gives a conflict, and whose resolves give a new one until the last. */
    private static class ConflictingServer extends SnapshotsClient {
        final Snapshot snapshot;
        final Snapshot conflicting;
        final int conflicts;
        int resolves;
        Snapshot kept;

        ConflictingServer(Snapshot snapshot, Snapshot conflicting, int conflicts) {
            super(new GoogleSignInAccount("player"));
            this.snapshot = snapshot;
            this.conflicting = conflicting;
            this.conflicts = conflicts;
        }

        @Override
        public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfMissing, int conflictPolicy) {
            return done(new DataOrConflict<Snapshot>(null, new SnapshotConflict("c0", snapshot, conflicting)));
        }

        @Override
        public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot resolved) {
            assertEquals("c" + resolves, conflictId);
            kept = resolved;
            resolves++;
            // With conflicts set to 1, the first resolve brings resolves to 1 and returns data;
            // with Integer.MAX_VALUE the resolve never returns data.
            if (resolves >= conflicts) {
                return done(new DataOrConflict<Snapshot>(resolved, null));
            }
            return done(new DataOrConflict<Snapshot>(null,
                    new SnapshotConflict("c" + resolves, snapshot, conflicting)));
        }

        /**
         * Returns a task that is already complete, so its listeners run without any waiting.
         */
        private static Task<DataOrConflict<Snapshot>> done(DataOrConflict<Snapshot> result) {
            TaskCompletionSource<DataOrConflict<Snapshot>> source = new TaskCompletionSource<>();
            source.setResult(result);
            return source.getTask();
        }
    }
}
