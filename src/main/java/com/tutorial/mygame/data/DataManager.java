/*
 * Keeps accounts, per-player statistics and save states, and a best-score leaderboard in three
 * JSON files in local storage, each holding one array under one key. initialize must run before
 * any other method: it loads accounts and players into memory, creates missing files, hashes
 * passwords still in plain text and adds the first Admin. Each change to accounts or players
 * rewrites that whole file at once. The leaderboard is never kept in memory and is read from disk
 * on every call. Passwords are stored as salted PBKDF2 hashes and checked by hashing the attempt
 * with the stored salt.
 */
package com.tutorial.mygame.data;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonWriter;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class DataManager {
    private static final String ACCOUNTS_FILE = "data/accounts.json";
    private static final String PLAYER_FILE = "data/player_data.json";
    private static final String SCORES_FILE = "data/high_scores.json";

    /**
     * salt holds the Base64 form of 16 random bytes; a null salt marks an account whose password
     * is still plain text, which initialize hashes.
     */
    public static class Account {
        public String username;
        public String password; // PBKDF2 hash of the password with salt, Base64
        public String salt;
        public String role;
    }

    public static class Statistics {
        public float Wpm;
        public float accuracyPercentage;
        public int errorCount;
        public long totalTimePlayed; // seconds
        public int castCount;
    }

    /**
     * A fresh SaveState means stage 1 with 100 health; snapshotScore and snapshotInventory are set
     * only by createLevel3Snapshot.
     */
    public static class SaveState {
        public int currentStage = 1;
        public int currentHealth = 100;
        public int currentScore;
        public int snapshotScore;
        public float level3TimeLimit = 60f;
        public Array<String> inventory = new Array<>();
        public Array<String> snapshotInventory = new Array<>();
    }

    /**
     * Looked up by username. Save slots are records of their own, named after the account followed
     * by _slot, and deleteAccount relies on that naming.
     */
    public static class PlayerRecord {
        public String username;
        public Statistics statistics = new Statistics();
        public SaveState saveState = new SaveState();
    }

    public static class LeaderboardEntry {
        public String username;
        public int score;
    }

    private final Json json = new Json(JsonWriter.OutputType.json);
    private final SecureRandom random = new SecureRandom();
    private Array<Account> accounts;
    private Array<PlayerRecord> players;

    public void initialize() {
        // With prototypes off, Json writes every field, even one equal to a newly constructed
        // object's default, so each record in the files is complete.
        json.setUsePrototypes(false);
        accounts = read(ACCOUNTS_FILE, "accounts", Account.class);
        players = read(PLAYER_FILE, "players", PlayerRecord.class);
        // The result is dropped: this call only makes sure the scores file exists.
        read(SCORES_FILE, "leaderboard", LeaderboardEntry.class);

        // Accounts stored before passwords were hashed keep their password, now hashed
        boolean unhashed = false;
        for (Account account : accounts) {
            if (account.salt == null) {
                // The plain-text value still in password becomes the hash input, so the user logs
                // in with the same password as before.
                setPassword(account, account.password);
                unhashed = true;
            }
        }
        // The file is written once after the loop, and only if at least one account changed.
        if (unhashed) saveAccounts();

        // Nothing else can make an Admin, so the first start creates one
        if (accounts.isEmpty()) {
            addAccount("admin", "admin", "Admin");
        }
    }

    // Reads the array under key, creating the file with an empty one when it is missing
    private <T> Array<T> read(String path, String key, Class<T> type) {
        // An empty array is written first, so the parse below always finds a file containing the
        // key.
        FileHandle file = Gdx.files.local(path);
        if (!file.exists()) {
            write(path, key, new Array<T>(), type);
        }
        return json.readValue(key, Array.class, type, new JsonReader().parse(file));
    }

    private void write(String path, String key, Array<?> items, Class<?> type) {
        // Wraps the array as the only value of a one-key object, such as {"accounts":[...]}, which
        // is the shape read expects.
        String content = "{\"" + key + "\":" + json.toJson(items, Array.class, type) + "}";
        // false overwrites instead of appending, so each save replaces the file's entire content.
        Gdx.files.local(path).writeString(json.prettyPrint(content), false);
    }

    private void saveAccounts() {
        write(ACCOUNTS_FILE, "accounts", accounts, Account.class);
    }

    private void savePlayers() {
        write(PLAYER_FILE, "players", players, PlayerRecord.class);
    }

    private void saveLeaderboard(Array<LeaderboardEntry> leaderboard) {
        write(SCORES_FILE, "leaderboard", leaderboard, LeaderboardEntry.class);
    }

    private Account findAccount(String username) {
        for (Account account : accounts) {
            // Exact, case-sensitive match; the first account with the name is returned.
            if (account.username.equals(username)) return account;
        }
        return null;
    }

    private void setPassword(Account account, String password) {
        // Every call draws a new salt, so setting the same password twice stores two different
        // hashes.
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        account.salt = Base64.getEncoder().encodeToString(salt);
        account.password = hash(password, account.salt);
    }

    private static String hash(String password, String salt) {
        try {
            // authenticate recomputes this same derivation, so the iteration count, key length and
            // algorithm must stay as they are or no stored hash will match again.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), Base64.getDecoder().decode(salt), 600000, 256);
            return Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
        } catch (GeneralSecurityException e) {
            // Turns a missing algorithm or a rejected key spec into an unchecked exception, so
            // callers need no checked handling.
            throw new IllegalStateException(e);
        }
    }

    private void addAccount(String username, String password, String role) {
        Account account = new Account();
        account.username = username;
        setPassword(account, password);
        account.role = role;
        accounts.add(account);
        saveAccounts();
    }

    public String authenticate(String username, String password) {
        Account account = findAccount(username);
        // Returns the role on success. An unknown user and a wrong password both give null, so a
        // caller cannot tell them apart.
        return (account != null && account.password.equals(hash(password, account.salt))) ? account.role : null;
    }

    public boolean usernameExists(String username) {
        return findAccount(username) != null;
    }

    public boolean registerPlayer(String username, String password) {
        // A taken name is refused before anything is written.
        if (usernameExists(username)) return false;
        addAccount(username, password, "Player");
        return true;
    }

    public boolean resetPassword(String username, String newPassword) {
        Account account = findAccount(username);
        if (account == null) return false;
        setPassword(account, newPassword);
        saveAccounts();
        return true;
    }

    public String getAccountRole(String username) {
        Account account = findAccount(username);
        return account != null ? account.role : null;
    }

    public Array<String> getUsernames() {
        Array<String> usernames = new Array<>();
        for (Account account : accounts) usernames.add(account.username);
        return usernames;
    }

    public boolean deleteAccount(String username) {
        Account account = findAccount(username);
        if (account == null) return false;
        // Removes this exact object by identity, then writes accounts before cleaning up the other
        // two files.
        accounts.removeValue(account, true);
        saveAccounts();

        // Its own record and its save slots
        for (int i = players.size - 1; i >= 0; i--) {
            String name = players.get(i).username;
            if (name.equals(username) || name.startsWith(username + "_slot")) players.removeIndex(i);
        }
        savePlayers();

        // Read from disk, so entries written since initialize are included.
        Array<LeaderboardEntry> leaderboard = getLeaderboard();
        for (int i = leaderboard.size - 1; i >= 0; i--) {
            if (leaderboard.get(i).username.equals(username)) leaderboard.removeIndex(i);
        }
        saveLeaderboard(leaderboard);
        return true;
    }

    public PlayerRecord getOrCreatePlayerData(String username) {
        for (PlayerRecord record : players) {
            // A missing record is created and saved at once, so every method that reaches a record
            // through here may also write the players file.
            if (record.username.equals(username)) return record;
        }
        PlayerRecord record = new PlayerRecord();
        record.username = username;
        players.add(record);
        savePlayers();
        return record;
    }

    public void resetSaveState(String username) {
        // A new SaveState brings back stage 1, 100 health and empty inventories; the record is
        // created first if needed.
        getOrCreatePlayerData(username).saveState = new SaveState();
        savePlayers();
    }

    public void updateSaveState(String username, int stage, int health, Array<String> inventory, int score) {
        SaveState save = getOrCreatePlayerData(username).saveState;
        save.currentStage = stage;
        save.currentHealth = health;
        // The save gets a new Array built from the caller's, not the caller's own list.
        save.inventory = new Array<>(inventory);
        save.currentScore = score;
        savePlayers();
    }

    public void createLevel3Snapshot(String username, int snapshotScore, Array<String> snapshotInventory) {
        SaveState save = getOrCreatePlayerData(username).saveState;
        save.snapshotScore = snapshotScore;
        save.snapshotInventory = new Array<>(snapshotInventory);
        savePlayers();
    }

    // WPM and accuracy are averaged over all casts; errors and time add up
    public void updateStatistics(String username, float wpm, float accuracy, int errors, long timePlayed) {
        Statistics stats = getOrCreatePlayerData(username).statistics;
        // Running mean over all casts. With castCount 1 and Wpm 40, a new wpm of 60 gives
        // (40*1+60)/2 = 50. On the first cast castCount is 0, so the value passed in is stored as
        // is.
        stats.Wpm = (stats.Wpm * stats.castCount + wpm) / (stats.castCount + 1);
        stats.accuracyPercentage = (stats.accuracyPercentage * stats.castCount + accuracy) / (stats.castCount + 1);
        // Incremented only after both averages, which need the old count.
        stats.castCount++;
        stats.errorCount += errors;
        stats.totalTimePlayed += timePlayed;
        savePlayers();
    }

    public void resetStatistics(String username) {
        getOrCreatePlayerData(username).statistics = new Statistics();
        savePlayers();
    }

    // Keeps each player's best score
    public void addScore(String username, int score) {
        Array<LeaderboardEntry> leaderboard = getLeaderboard();
        LeaderboardEntry entry = null;
        for (LeaderboardEntry e : leaderboard) {
            // There is no break, so if a name appears more than once, the last matching entry is
            // updated.
            if (e.username.equals(username)) entry = e;
        }
        if (entry == null) {
            entry = new LeaderboardEntry();
            entry.username = username;
            leaderboard.add(entry);
        }
        // A new entry starts at 0, so a first negative score is stored as 0. An entry at 300 stays
        // at 300 when 200 is added.
        entry.score = Math.max(entry.score, score);
        saveLeaderboard(leaderboard);
    }

    // Read from the file each time, since the Admin Panel can wipe it directly
    public Array<LeaderboardEntry> getLeaderboard() {
        Array<LeaderboardEntry> leaderboard = read(SCORES_FILE, "leaderboard", LeaderboardEntry.class);
        // Highest score first. Integer.compare avoids the overflow that subtracting two scores
        // could hit. addScore and deleteAccount save the list in this order.
        leaderboard.sort((a, b) -> Integer.compare(b.score, a.score));
        return leaderboard;
    }
}
