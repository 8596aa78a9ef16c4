/*
 * End-to-end tests that click through the running game's menus, account forms, player home, stats,
 * admin panel and leaderboard, checking which screen opens and which messages appear. All tests
 * share one game and its stored data, so each test opens its own starting screen and makes its
 * account names unique with `user`. Stored results are checked by calling the DataManager on the
 * render thread, and the leaderboard's private table is read by reflection.
 */
package com.tutorial.mygame;

import static com.tutorial.mygame.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.tutorial.mygame.data.DataManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MenuJobsTest {
    /**
     * `start` returns the game that is already running if another test class launched it earlier
     * in the same JVM.
     */
    @BeforeAll
    static void startGame() throws Exception {
        start();
    }

    @Test
    void startOpensTheMainMenuWithEveryAsset() {
        open(new MainMenuScreen(game));
        run(() -> {
            assertEquals(1280, Gdx.graphics.getWidth());
            assertEquals(800, Gdx.graphics.getHeight());
            AssetManager am = game.getAssetManager();
            // No queued assets means loading finished before the main menu is checked.
            assertEquals(0, am.getQueuedAssets());
            assertTrue(am.isLoaded("ui/SpellBattleSkin.json") && am.isLoaded("sprites/door.png"));
            // Compared by identity, so the menu must draw the textures held by the AssetManager
            // rather than separately loaded copies.
            Table background = (Table) stage().getActors().first();
            assertSame(am.get("bg.png", Texture.class), ((TextureRegionDrawable) background.getBackground()).getRegion().getTexture());
            assertSame(am.get("title.png", Texture.class), ((TextureRegionDrawable) actors(Image.class).first().getDrawable()).getRegion().getTexture());
        });
        click("Login");
        assertInstanceOf(LoginScreen.class, screen());
        // The back buttons differ in case by screen: "Back" here, "BACK" on the leaderboard.
        click("Back");
        assertInstanceOf(MainMenuScreen.class, screen());
        click("Leaderboard");
        assertInstanceOf(LeaderboardScreen.class, screen());
        click("BACK");
        assertInstanceOf(MainMenuScreen.class, screen());
    }

    @Test
    void registerGivesEachMessageThenStoresAPlayer() {
        open(new LoginScreen(game));
        String u = user("reg");
        click("Register");
        shows("Please enter a username and password to register.");
        type("Enter Username", u);
        // A three-character password is rejected, while four characters pass in the next step.
        type("Enter Password", "abc");
        click("Register");
        shows("Password must be at least 4 characters long.");
        type("Enter Password", "abcd");
        click("Register");
        shows("Registration successful. You can now log in.");
        assertEquals("Player", on(() -> game.getDataManager().authenticate(u, "abcd")));
        // The accounts file must not contain the password as a quoted JSON string.
        assertFalse(on(() -> Gdx.files.local("data/accounts.json").readString()).contains("\"abcd\""));
        type("Enter Password", "abcd");
        // Registering the same name a second time gets the "taken" message.
        click("Register");
        shows("That username is already taken.");
    }

    @Test
    void loginGivesEachMessageThenOpensPlayerHomeWithTheRole() {
        open(new LoginScreen(game));
        click("Login");
        shows("Please enter both username and password.");
        // Expects a built-in "admin"/"admin" account. Its role carries through to Player Home,
        // which shows the Admin Panel button.
        type("Enter Username", "admin");
        type("Enter Password", "wrong");
        click("Login");
        shows("Invalid username or password.");
        type("Enter Password", "admin");
        click("Login");
        assertInstanceOf(PlayerHomeScreen.class, screen());
        button("Admin Panel");
    }

    @Test
    void resetPasswordGivesEachMessageThenTheNewPasswordLogsIn() {
        String u = user("reset");
        run(() -> game.getDataManager().registerPlayer(u, "oldpass"));
        open(new LoginScreen(game));
        click("Reset Password");
        assertInstanceOf(PasswordRecoveryScreen.class, screen());
        // The checks answer in this order: empty fields, passwords shorter than 4 characters, a
        // mismatch, then an unknown username.
        click("Submit");
        shows("Please fill in all fields.");
        type("Enter Username", u);
        type("Enter New Password", "abc");
        type("Confirm New Password", "abc");
        click("Submit");
        shows("Password must be at least 4 characters.");
        type("Enter New Password", "newpass");
        click("Submit");
        shows("Passwords do not match.");
        // The confirmation now matches, so only the unknown name can fail.
        type("Enter Username", "nobody" + u);
        type("Confirm New Password", "newpass");
        click("Submit");
        shows("Username not found.");
        type("Enter Username", u);
        type("Enter New Password", "newpass");
        type("Confirm New Password", "newpass");
        click("Submit");
        shows("Password reset successful.");
        // Back leads to the login form, where the new password has to work.
        click("Back");
        type("Enter Username", u);
        type("Enter Password", "newpass");
        click("Login");
        assertInstanceOf(PlayerHomeScreen.class, screen());
    }

    @Test
    void playerHomeShowsTheAveragesAndNoAdminPanelForAPlayer() {
        String u = login("home");
        run(() -> game.getDataManager().updateStatistics(u, 40f, 90f, 1, 5));
        // Reopened because the statistics changed after `login` had already built the screen.
        open(new PlayerHomeScreen(game, u, "Player"));
        shows("Welcome, " + u);
        shows("Avg WPM: 40.0 | Accuracy: 90.0%");
        button("New Game");
        button("Load Game");
        button("Stats");
        assertNull(find("Admin Panel"));
        click("Logout");
        assertInstanceOf(MainMenuScreen.class, screen());
    }

    @Test
    void statsShowAveragedStatisticsAndTheSaveSummary() {
        String u = login("stats");
        DataManager dm = game.getDataManager();
        run(() -> {
            dm.updateStatistics(u, 30f, 80f, 2, 4);
            dm.updateStatistics(u, 50f, 100f, 1, 6);
            // Two sessions: WPM (30+50)/2 = 40 and accuracy (80+100)/2 = 90 are averaged, while
            // errors 2+1 = 3 and time 4+6 = 10 seconds are summed. The "EMPTY" inventory slot is
            // left out of the listing.
            dm.updateSaveState(u, 2, 70, Array.with("Health", "EMPTY", "Strength"), 300);
        });
        click("Stats");
        assertInstanceOf(PlayerStats.class, screen());
        shows("WPM: 40.0\nAccuracy: 90.0%\nError Count: 3\nTotal Time Played: 10 seconds");
        shows("Stage: 2\nHP: 70\nScore: 300\nInventory: Health, Strength");
        // Changed behind the screen's back, so only Refresh Data can show it. An empty inventory
        // reads "None".
        run(() -> dm.updateSaveState(u, 3, 50, new Array<>(), 900));
        click("Refresh Data");
        shows("Score: 900\nInventory: None");
        shows("Data refreshed from Memory.");
        click("Back");
        assertInstanceOf(PlayerHomeScreen.class, screen());
        click("Stats");
        // Logout from Stats goes to the login screen, while Player Home's Logout goes to the main
        // menu.
        click("Logout");
        assertInstanceOf(LoginScreen.class, screen());
    }

    @Test
    void adminPanelManagesTheOtherAccounts() {
        String u = user("victim");
        DataManager dm = game.getDataManager();
        run(() -> {
            dm.registerPlayer(u, "pass");
            dm.updateStatistics(u, 40f, 90f, 2, 5);
            dm.updateSaveState(u, 2, 60, Array.with("Health"), 500);
            // The score also enters the leaderboard, so Wipe Board has something to clear.
            dm.addScore(u, 500);
        });
        open(new PlayerHomeScreen(game, "admin", "Admin"));
        click("Admin Panel");
        assertInstanceOf(AdminControlScreen.class, screen());
        // The account list has one button per username. Clicking it selects that account for the
        // actions below.
        click(u);
        shows(u + " (Player)");
        shows("Current Highscore\n[ 500 ]\n\nAverage WPM\n[ 40.0 ]\n\nAverage Accuracy\n[ 90.0% ]\n\nTotal Errors: 2");

        click("Reset\nStats");
        shows("Stats wiped for " + u);
        shows("Average WPM\n[ 0.0 ]");
        // Resetting stats also puts the saved stage back to 1.
        assertEquals(1, on(() -> dm.getOrCreatePlayerData(u).saveState.currentStage));

        click("Reset\nPassword");
        shows("Password reset to '123456' for " + u);
        assertEquals("Player", on(() -> dm.authenticate(u, "123456")));

        click("Wipe\nBoard");
        shows("Leaderboard has been completely wiped!");
        assertEquals(0, on(() -> dm.getLeaderboard().size));

        // Selecting the signed-in "admin" account must make Delete refuse.
        click("admin");
        click("Delete\nAccount");
        shows("You cannot delete the account currently in use.");
        click(u);
        click("Delete\nAccount");
        shows("Deleted account: " + u);
        assertFalse(on(() -> dm.usernameExists(u)));
        // The deleted account's button is gone from the list.
        assertNull(find(u));

        click("BACK");
        assertInstanceOf(PlayerHomeScreen.class, screen());
        click("Admin Panel");
        click("LOGOUT");
        assertInstanceOf(LoginScreen.class, screen());
    }

    @Test
    void leaderboardListsEachBestScoreHighestFirst() {
        // With the scores file deleted, the screen opens on the empty message.
        run(() -> Gdx.files.local("data/high_scores.json").delete());
        open(new LeaderboardScreen(game));
        shows("No high scores recorded yet.");
        String[] u = {user("lbA"), user("lbB"), user("lbC"), user("lbD")};
        run(() -> {
            game.getDataManager().addScore(u[0], 200);
            game.getDataManager().addScore(u[1], 900);
            game.getDataManager().addScore(u[2], 500);
            game.getDataManager().addScore(u[3], 100);
            // A second, lower score for lbB must not replace its 900, so each player is listed
            // once with their best.
            game.getDataManager().addScore(u[1], 300);
        });
        click("REFRESH");
        shows("Leaderboard updated.");
        run(() -> {
            // The first three cells come before the rows. Row i uses cells 3+3i for rank, 4+3i for
            // name and 5+3i for score; for example row 1 uses cells 6, 7 and 8.
            Array<Cell> cells = ((Table) get(game.getScreen(), "leaderboardTable")).getCells();
            String[] rows = {"#1 " + u[1] + " 900", "#2 " + u[2] + " 500", "#3 " + u[0] + " 200", "#4 " + u[3] + " 100"};
            // Ranks 1 to 3 get their own colours, and rank 4 is white.
            Color[] colors = {Color.GOLD, new Color(0.75f, 0.75f, 0.75f, 1), new Color(0.8f, 0.5f, 0.2f, 1), Color.WHITE};
            for (int i = 0; i < 4; i++) {
                Label rank = (Label) cells.get(3 + 3 * i).getActor();
                assertEquals(rows[i], rank.getText() + " " + ((Label) cells.get(4 + 3 * i).getActor()).getText()
                        + " " + ((Label) cells.get(5 + 3 * i).getActor()).getText());
                assertEquals(colors[i], rank.getColor());
            }
        });
        click("BACK");
        assertInstanceOf(MainMenuScreen.class, screen());
    }
}
