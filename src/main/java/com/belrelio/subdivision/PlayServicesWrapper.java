/*
 * Handles Google sign-in for Play Games and forwards achievements, leaderboards and saved-game
 * access to the Games clients of the signed-in account. onStart tries a silent sign-in, and signIn
 * opens the interactive sign-in screen, whose result the host activity must pass to
 * onActivityResult. Signed-in state is read each time from GoogleSignIn's last signed-in account
 * rather than stored here, and achievement and leaderboard calls do nothing while there is none.
 * Sign-in outcomes, and the end of a sign-out, go to the SignInListener.
 */
package com.belrelio.subdivision;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import org.flaming0.df3d.Df3dActivity;
import org.flaming0.df3d.Df3dLog;

class PlayServicesWrapper {

    // Request codes for the UIs that we show with startActivityForResult:
    final static int RC_SIGN_IN = 9001;
    /**
     * Codes used when showing the achievement and leaderboard screens. onActivityResult acts only
     * on RC_SIGN_IN, so results for these are ignored here.
     */
    final static int RC_ACHIEVEMENT_UI = 5001;
    final static int RC_LEADERBOARD_UI = 5002;
    private static String logTag = "df3d_PlayServicesWrapper";
    /**
     * Set while the interactive sign-in screen is open so signIn does not launch it twice. It is
     * cleared by every success and failure path.
     */
    private boolean signingIn = false;
    private boolean signingOut = false;
    private Activity activity;
    private SignInListener listener;
    private GoogleSignInClient signInClient;

    /**
     * Builds the sign-in client with the default games sign-in options plus the Drive app-folder
     * scope.
     */
    PlayServicesWrapper(Activity activity, SignInListener signInListener) {
        this.activity = activity;
        this.listener = signInListener;

        // Create the client used to sign in.
        signInClient = GoogleSignIn.getClient(this.activity,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).
                        requestScopes(Drive.SCOPE_APPFOLDER).
                        build());
    }

    /**
     * Ends any sign-in attempt and tells the listener. The account itself is not kept, since later
     * calls fetch the last signed-in account again.
     */
    private void handleSignInSuccess(GoogleSignInAccount account) {
        Df3dLog.info(logTag, "Sign-In success!");

        signingIn = false;
        listener.onSignInSuccess();
    }

    /**
     * The completion listener is bound to the activity. A failure only reports onSignInFailed, so
     * showing the sign-in screen is left to a signIn call.
     */
    private void signInSilently() {
        if (signInClient == null) {
            return;
        }
        signInClient.silentSignIn().addOnCompleteListener(activity,
                new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(Task<GoogleSignInAccount> task) {
                        if (task.isSuccessful()) {
                            Df3dLog.debug(logTag, "signInSilently(): success ");
                            handleSignInSuccess(task.getResult());
                        } else {
                            Df3dLog.debug(logTag, "signInSilently(): failure " + task.getException());
                            handleSignInFailure();
                        }
                    }
                });
    }

    private void handleSignInFailure() {
        signingIn = false;
        listener.onSignInFailed();
    }

    /**
     * Handles only the sign-in result. The account is read from the returned intent, the listener
     * is told first, and only then are Games popups attached to the activity's main view. A
     * failure other than user cancellation also shows the sign-in-failed dialog. After a failure,
     * account stays null, so the popup step is skipped. The activity must be a Df3dActivity for
     * that cast; otherwise the error is just logged.
     */
    void onActivityResult(int requestCode, int responseCode, Intent intent) {

        if (requestCode == RC_SIGN_IN) {
            signingIn = false;

            Task<GoogleSignInAccount> task =
                    GoogleSignIn.getSignedInAccountFromIntent(intent);
            GoogleSignInAccount account = null;
            try {
                account = task.getResult(ApiException.class);
                handleSignInSuccess(account);
            } catch (ApiException apiException) {
                handleSignInFailure();
                int statusCode = apiException.getStatusCode();

                // No error dialog when the user cancelled the sign-in
                if (statusCode != GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setMessage(activity.getString(R.string.gamehelper_sign_in_failed));
                    alertDialog.setNeutralButton(android.R.string.ok, null);
                    alertDialog.show();
                }
            }

            if (account != null) {
                try {
                    Games.getGamesClient(activity, account).setViewForPopups(((Df3dActivity) activity).getMainView());
                } catch (Exception e) {

                    Df3dLog.error(logTag, e.getMessage());
                }
            }
        }
    }

    /**
     * Like the other achievement and leaderboard calls, returns without effect when no account is
     * signed in.
     */
    void unlockAchievement(String achievementId) {
        if (!isSignedIn()) {
            return;
        }
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account != null) {
            Games.getAchievementsClient(activity, account).unlock(achievementId);
        }
    }

    void submitScore(String leaderboardId, int score) {

        if (!isSignedIn()) {
            return;
        }

        // Submit the new score to the leaderboard
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account != null) {
            Games.getLeaderboardsClient(activity, account).submitScore(leaderboardId, score);
        }
    }

    boolean isSignedIn() {
        return (GoogleSignIn.getLastSignedInAccount(activity) != null);
    }

    /**
     * Returns null when no account is signed in, so callers must check before using it for saved
     * games.
     */
    SnapshotsClient getSnapshotsClient() {
        if (!isSignedIn()) {
            return null;
        } else {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
            if (account != null) {
                return Games.getSnapshotsClient(activity, account);
            }
        }
        return null;
    }

    void incrementAchievement(String achievementId, int numsteps) {
        if (!isSignedIn()) {
            return;
        }

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account != null) {
            Games.getAchievementsClient(activity, account).
                    increment(achievementId, numsteps);
        }
    }

    void onPause() {
    }

    void onResume() {
    }

    void onStart() {
        signInSilently();
    }

    /**
     * Starts the interactive sign-in unless one is already open. If building or launching the
     * intent throws, the failure path clears signingIn so a later call can retry.
     */
    void signIn() {
        if (signingIn) {
            return;
        }
        try {
            signingIn = true;
            Intent intent = signInClient.getSignInIntent();
            activity.startActivityForResult(intent, RC_SIGN_IN);
        } catch (Exception e) {
            handleSignInFailure();
        }
    }

    /**
     * Ignored while a sign-out is running or when nobody is signed in, so the listener hears about
     * a sign-out at most once per request.
     */
    void signOut() {
        Df3dLog.debug(logTag, "signOut()");
        if (signingOut) {
            return;
        }
        if (!isSignedIn()) {
            Df3dLog.debug(logTag, "Already signed out!");
            return;
        }
        signingOut = true;
        signInClient.signOut().addOnCompleteListener(activity,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        boolean successful = task.isSuccessful();
                        Df3dLog.debug(logTag, "signOut(): " + (successful ? "success" : "failed"));

                        // Any finished sign-out, successful or not, is reported through
                        // onSignInFailed, the listener's only not-signed-in signal.
                        handleSignInFailure();

                        // The flag is cleared only after the listener was told, so a second
                        // signOut while the task runs is ignored.
                        signingOut = false;
                    }
                });
    }

    /**
     * Fetches the achievements screen intent asynchronously and starts it only on success, so a
     * failed fetch shows nothing.
     */
    void showAchievements() {
        if (!isSignedIn()) {
            return;
        }

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account != null) {
            Games.getAchievementsClient(activity, account)
                    .getAchievementsIntent()
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        public void onSuccess(Intent intent) {
                            activity.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                        }
                    });
        }
    }

    void showLeaderboards() {
        if (!isSignedIn()) {
            return;
        }

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account != null) {
            Games.getLeaderboardsClient(activity, account)
                    .getAllLeaderboardsIntent()
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        public void onSuccess(Intent intent) {
                            activity.startActivityForResult(intent, RC_LEADERBOARD_UI);
                        }
                    });
        }
    }

    /**
     * onSignInSuccess follows a silent or interactive sign-in. onSignInFailed follows a failed
     * one, or any completed sign-out.
     */
    interface SignInListener {
        void onSignInFailed();
        void onSignInSuccess();
    }
}
