// Stand-in for Google Play services (not the real library): the state of the games server, kept
// in memory for the process. Every map is keyed by account name. Tests may read the maps (after
// the calls that change them are done) and call reset() between tests.
package com.google.android.gms.games;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class GamesServer {

    // Unlocked achievement ids.
    public static final Map<String, Set<String>> unlockedAchievements = new HashMap<String, Set<String>>();
    // Steps added so far, by achievement id.
    public static final Map<String, Map<String, Integer>> achievementSteps = new HashMap<String, Map<String, Integer>>();
    // Best submitted score, by leaderboard id.
    public static final Map<String, Map<String, Long>> bestScores = new HashMap<String, Map<String, Long>>();
    // Saved games, by name.
    public static final Map<String, Map<String, SavedGame>> savedGames = new HashMap<String, Map<String, SavedGame>>();

    private GamesServer() {
    }

    public static final class SavedGame {

        public final byte[] data;
        public final long lastModifiedTimestamp;

        public SavedGame(byte[] data, long lastModifiedTimestamp) {
            this.data = data.clone();
            this.lastModifiedTimestamp = lastModifiedTimestamp;
        }
    }

    public static synchronized void reset() {
        unlockedAchievements.clear();
        achievementSteps.clear();
        bestScores.clear();
        savedGames.clear();
    }

    static synchronized void unlock(String account, String achievementId) {
        unlockedAchievements.computeIfAbsent(account, k -> new HashSet<String>()).add(achievementId);
    }

    static synchronized void increment(String account, String achievementId, int steps) {
        achievementSteps.computeIfAbsent(account, k -> new HashMap<String, Integer>())
                .merge(achievementId, steps, Integer::sum);
    }

    static synchronized void submitScore(String account, String leaderboardId, long score) {
        bestScores.computeIfAbsent(account, k -> new HashMap<String, Long>())
                .merge(leaderboardId, score, Math::max);
    }

    static synchronized SavedGame getSavedGame(String account, String name) {
        Map<String, SavedGame> games = savedGames.get(account);
        return games == null ? null : games.get(name);
    }

    static synchronized void putSavedGame(String account, String name, SavedGame game) {
        savedGames.computeIfAbsent(account, k -> new HashMap<String, SavedGame>()).put(name, game);
    }
}
