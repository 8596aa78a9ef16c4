/*
 * Checks DataManager against the files of a running game that the Harness helpers start once. Most
 * steps use the game's shared instance. A second DataManager that runs initialize reads everything
 * back from disk, as happens when the game starts again. The tests cover refused requests, the
 * upgrade of plain-text passwords, what deleteAccount removes and what it keeps, and that
 * accounts, statistics, saves, snapshots and scores survive the reload. Each test passes its own
 * name to user(...).
 */
package com.tutorial.mygame;

import static com.tutorial.mygame.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.tutorial.mygame.data.DataManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DataManagerTest {
    static DataManager dm;

    @BeforeAll
    static void startGame() throws Exception {
        start();
        dm = game.getDataManager();
    }

    @Test
    void wrongPasswordsTakenNamesAndUnknownUsersAreRefused() {
        String u = user("acct");
        run(() -> {
            assertTrue(dm.registerPlayer(u, "pw12"));
            // The same name is refused again, whatever password comes with it.
            assertFalse(dm.registerPlayer(u, "other"));
            assertNull(dm.authenticate(u, "wrong"));
            assertNull(dm.authenticate("nobody" + u, "pw12"));
            assertFalse(dm.resetPassword("nobody" + u, "pw34"));
            assertFalse(dm.deleteAccount("nobody" + u));
            // The refused calls above leave the original password working.
            assertEquals("Player", dm.authenticate(u, "pw12"));
        });
    }

    @Test
    void accountsStoredWithPlainPasswordsAreHashedAndStillLogIn() {
        String u = user("plain");
        run(() -> {
            FileHandle file = Gdx.files.local("data/accounts.json");
            // Puts a record with no salt field in front of the existing accounts by replacing the
            // first '[' in the file.
            file.writeString(file.readString().replaceFirst("\\[", "[{\"username\":\"" + u + "\",\"password\":\"old1\",\"role\":\"Player\"},"), false);
            DataManager restarted = new DataManager();
            // initialize on the new instance finds the missing salt and hashes the stored
            // password.
            restarted.initialize();
            assertEquals("Player", restarted.authenticate(u, "old1"));
            // The plain-text password no longer appears anywhere in the file.
            assertFalse(file.readString().contains("\"old1\""));
        });
    }

    @Test
    void deletingAnAccountRemovesItsRecordsSlotsAndScoreOnly() {
        String u = user("del");
        run(() -> {
            dm.registerPlayer(u, "pass");
            dm.updateSaveState(u, 2, 80, new Array<>(), 100);
            dm.updateSaveState(u + "_slot2", 2, 80, new Array<>(), 100);
            // Look-alike names: u_slot2 must be removed with u, while ux_slot1 and the score of ux
            // must stay.
            dm.updateSaveState(u + "x_slot1", 1, 90, new Array<>(), 0);
            dm.addScore(u, 300);
            dm.addScore(u + "x", 200);
            assertTrue(dm.deleteAccount(u));
            assertFalse(dm.usernameExists(u));
            assertFalse(dm.getUsernames().contains(u, false));
        });
        Array<String> names = on(() -> {
            Array<String> found = new Array<>();
            // Parses the players file itself instead of asking dm, so the check sees what was
            // actually written.
            for (JsonValue p : new JsonReader().parse(Gdx.files.local("data/player_data.json")).get("players")) found.add(p.getString("username"));
            for (DataManager.LeaderboardEntry entry : dm.getLeaderboard()) found.add(entry.username);
            return found;
        });
        assertFalse(names.contains(u, false) || names.contains(u + "_slot2", false));
        assertTrue(names.contains(u + "x_slot1", false) && names.contains(u + "x", false));
    }

    @Test
    void everythingIsThereAgainAfterARestart() {
        String u = user("keep");
        run(() -> {
            dm.registerPlayer(u, "pass");
            // On a first cast the running average equals the value passed, so the reload must show
            // exactly 40.
            dm.updateStatistics(u, 40f, 90f, 1, 3);
            dm.updateSaveState(u + "_slot4", 3, 70, Array.with("Health"), 600);
            dm.createLevel3Snapshot(u + "_slot4", 500, Array.with("Strength"));
            dm.addScore(u, 600);
        });
        run(() -> {
            DataManager restarted = new DataManager();
            restarted.initialize();
            // The Admin created on the first start is still present after the reload.
            assertEquals("Admin", restarted.authenticate("admin", "admin"));
            assertEquals("Player", restarted.authenticate(u, "pass"));
            assertEquals(40f, restarted.getOrCreatePlayerData(u).statistics.Wpm);
            DataManager.SaveState save = restarted.getOrCreatePlayerData(u + "_slot4").saveState;
            assertEquals("3 70 600 500 [Health] [Strength]", save.currentStage + " " + save.currentHealth + " " + save.currentScore
                    + " " + save.snapshotScore + " " + save.inventory + " " + save.snapshotInventory);
            boolean listed = false;
            for (DataManager.LeaderboardEntry entry : restarted.getLeaderboard()) listed |= entry.username.equals(u) && entry.score == 600;
            assertTrue(listed);
        });
    }
}
