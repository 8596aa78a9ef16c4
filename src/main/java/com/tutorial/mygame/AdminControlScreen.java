/*
 * Builds an admin screen for managing player accounts: a scrollable list of accounts from
 * DataManager sits in the right column, and the left column shows the chosen account's statistics
 * above four action buttons. `selectUser` is the single place that records the chosen account in
 * `selectedUsername`, fills the header and stats labels, and clears the status line. The button
 * handlers read that shared selection, call DataManager or edit the leaderboard JSON file, then
 * refresh the labels. `show` must build both panels before any account is auto-selected, because
 * `selectUser` writes to labels that `setupLeftPanel` creates.
 */
package com.tutorial.mygame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;
import com.badlogic.gdx.utils.ScreenUtils;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.tutorial.mygame.data.DataManager;

public class AdminControlScreen implements Screen {
    private final Main game;
    private final DataManager dataManager;
    /**
     * The logged-in admin's own name and role; they are handed back to PlayerHomeScreen on BACK
     * and used to stop the admin deleting their own account.
     */
    private final String username;
    private final String role;
    
    private Stage stage;
    private Skin skin;
    
    private Table leftPanel;
    private Table rightPanel;
    
    private Table userListTable;
    private Label selectedUserTitle;
    private Label userStatsLabel;
    private Label statusLabel;
    
    /**
     * Null means no account is chosen; the reset-stats, reset-password and delete handlers check
     * it before acting.
     */
    private String selectedUsername = null;
    
    public AdminControlScreen(Main game, String username, String role) {
        this.game = game;
        this.dataManager = game.getDataManager();
        this.username = username;
        this.role = role;
    }
    
    @Override
    public void show() {
        // The 800x600 virtual size holds both columns: 20+500+20 for the left panel plus 0+220+20
        // for the right gives 780 units wide.
        stage = new Stage(new FitViewport(800, 600));
        Gdx.input.setInputProcessor(stage);
        
        AssetManager assetManager = game.getAssetManager();
        skin = assetManager.get("ui/SpellBattleSkin.json");
        
        Table rootTable = new Table();
        rootTable.setFillParent(true);
        rootTable.setBackground(skin.getDrawable("uibg"));
        stage.addActor(rootTable);
        
        leftPanel = new Table();
        rightPanel = new Table();
        
        rootTable.add(leftPanel).width(500).fillY().pad(24, 20, 24, 20);
        rootTable.add(rightPanel).width(220).fillY().pad(24, 0, 24, 20);
        
        // The right panel is built first and its account buttons call `selectUser` only on click,
        // so the left panel's labels exist by the time they are used.
        setupRightPanel();
        setupLeftPanel();
        
        // Auto-select the first user if there are any
        Array<String> users = getAllUsernames();
        if (users.size > 0) {
            selectUser(users.get(0));
        }
    }
    
    private void setupRightPanel() {
        rightPanel.top();
        
        Label listTitle = new Label("ACCOUNTS", skin);
        listTitle.setAlignment(Align.center);
        rightPanel.add(listTitle).width(220).padBottom(10).row();
        
        userListTable = new Table();
        userListTable.top();
        
        ScrollPane scrollPane = new ScrollPane(userListTable, skin);
        scrollPane.setFadeScrollBars(false);
        // Only vertical scrolling is allowed, so a long account list grows down inside the fixed
        // 350-unit-high pane.
        scrollPane.setScrollingDisabled(true, false);
        
        rightPanel.add(scrollPane).width(220).height(350).padBottom(18).row();
        
        TextButton backBtn = new TextButton("BACK", skin);
        rightPanel.add(backBtn).width(180).height(54).padBottom(12).row();
        
        TextButton logoutBtn = new TextButton("LOGOUT", skin);
        rightPanel.add(logoutBtn).width(180).height(54);
        
        backBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                game.setScreen(new PlayerHomeScreen(game, username, role));
            }
        });
        
        logoutBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                game.setScreen(new LoginScreen(game));
            }
        });
        
        populateUserList();
    }
    
    private void setupLeftPanel() {
        leftPanel.top().left();
        
        Table headerTable = new Table();
        selectedUserTitle = new Label("Select a User", skin);
        
        Label adminTitle = new Label("ADMIN PANEL", skin);
        adminTitle.setColor(Color.LIGHT_GRAY);
        
        headerTable.add(selectedUserTitle).width(250).left();
        headerTable.add(adminTitle).width(180).right();
        
        leftPanel.add(headerTable).width(430).left().padBottom(8).row();
        
        // Placeholder text uses the same layout that `selectUser` formats, so the label keeps its
        // size when real numbers arrive.
        userStatsLabel = new Label("Current Highscore\n[ 0 ]\n\nAverage WPM\n[ 0.0 ]\n\nAverage Accuracy\n[ 0.0% ]\n\nTotal Errors: 0", skin);
        userStatsLabel.setAlignment(Align.left);
        leftPanel.add(userStatsLabel).width(430).left().padBottom(0).row();
        
        statusLabel = new Label("", skin);
        statusLabel.setColor(Color.GREEN);
        statusLabel.setAlignment(Align.left);
        statusLabel.setFontScale(0.5f); // Cut in a half!
        leftPanel.add(statusLabel).width(430).height(18).left().padTop(20).row();
        leftPanel.add().height(6).row(); // spacer
        
        Table controlsTable = new Table();
        
        TextButton resetStatsBtn = new TextButton("Reset\nStats", skin);
        TextButton resetPasswordBtn = new TextButton("Reset\nPassword", skin);
        TextButton wipeLeaderboardBtn = new TextButton("Wipe\nBoard", skin);
        TextButton deleteAccountBtn = new TextButton("Delete\nAccount", skin);
        
        styleAdminButton(resetStatsBtn);
        styleAdminButton(resetPasswordBtn);
        styleAdminButton(wipeLeaderboardBtn);
        styleAdminButton(deleteAccountBtn);
        
        wipeLeaderboardBtn.setColor(Color.FIREBRICK);
        deleteAccountBtn.setColor(Color.FIREBRICK);
        
        controlsTable.add(resetStatsBtn).width(180).height(74).padRight(16).padBottom(12);
        controlsTable.add(resetPasswordBtn).width(180).height(74).padBottom(12).row();
        controlsTable.add(wipeLeaderboardBtn).width(180).height(74).padRight(16);
        controlsTable.add(deleteAccountBtn).width(180).height(74);
        
        leftPanel.add(controlsTable).width(376).left().padTop(15).padBottom(20).row();
        
        resetStatsBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (selectedUsername != null) {
                    game.getDataManager().resetStatistics(selectedUsername);
                    // Also clear save data
                    game.getDataManager().updateSaveState(selectedUsername, 1, 100, new Array<>(), 0);
                    // `selectUser` re-reads the cleared stats and blanks the status line, so
                    // `setStatus` has to run after it for the message to stay visible.
                    selectUser(selectedUsername); // Refresh
                    setStatus("Stats wiped for " + selectedUsername, Color.GREEN);
                }
            }
        });
        
        resetPasswordBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (selectedUsername != null) {
                    resetTargetUserPassword(selectedUsername);
                    setStatus("Password reset to '123456' for " + selectedUsername, Color.GREEN);
                }
            }
        });
        
        wipeLeaderboardBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The wipe acts on the whole leaderboard file and does not depend on the current
                // selection.
                if (wipeEntireLeaderboard()) {
                    setStatus("Leaderboard has been completely wiped!", Color.RED);
                } else {
                    setStatus("Failed to wipe the leaderboard.", Color.SALMON);
                }
            }
        });

        deleteAccountBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (selectedUsername == null) {
                    setStatus("No user selected.", Color.SALMON);
                    return;
                }
                // The check ignores case, so the admin's own account stays protected even if the
                // stored name differs only in letter case.
                if (selectedUsername.equalsIgnoreCase(username)) {
                    setStatus("You cannot delete the account currently in use.", Color.SALMON);
                    return;
                }

                boolean deleted = dataManager.deleteAccount(selectedUsername);
                if (!deleted) {
                    setStatus("Failed to delete account: " + selectedUsername, Color.SALMON);
                    return;
                }

                // The message is built before `selectedUsername` is set to null, because the name
                // is needed afterwards.
                String deletedMessage = "Deleted account: " + selectedUsername;
                selectedUsername = null;
                // The list is rebuilt so the deleted account's button disappears before the first
                // remaining account is chosen.
                populateUserList();

                Array<String> users = getAllUsernames();
                if (users.size > 0) {
                    selectUser(users.get(0));
                } else {
                    selectedUserTitle.setText("Select a User");
                    userStatsLabel.setText("Current Highscore\n[ 0 ]\n\nAverage WPM\n[ 0.0 ]\n\nAverage Accuracy\n[ 0.0% ]\n\nTotal Errors: 0");
                }
                // Shown after the reselection, which clears the status
                setStatus(deletedMessage, Color.GREEN);
            }
        });
    }
    
    private void styleAdminButton(TextButton b) {
        b.getLabel().setAlignment(Align.center);
        b.getLabel().setWrap(true);
        b.getLabel().setFontScale(0.8f);
        // The 150x48 label cell sits inside the 180x74 button, so the two-line captions wrap and
        // stay centred with room around them.
        b.getLabelCell().width(150).height(48);
    }
    
    private void populateUserList() {
        // Old buttons are removed first, so calling this again after a deletion rebuilds the list
        // and does not add duplicate buttons.
        userListTable.clear();
        Array<String> users = getAllUsernames();
        for (String uName : users) {
            TextButton userBtn = new TextButton(uName, skin);
            userBtn.getLabel().setFontScale(0.8f);
            userBtn.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Each listener captures its own loop variable, so every button selects the
                    // account it shows.
                    selectUser(uName);
                }
            });
            userListTable.add(userBtn).width(170).height(48).padBottom(6).row();
        }
    }
    
    /**
     * Inside this method `username` and `role` are the parameter and local variable, not the
     * fields holding the logged-in admin.
     */
    private void selectUser(String username) {
        selectedUsername = username;
        String role = dataManager.getAccountRole(username);
        selectedUserTitle.setText(username + " (" + role + ")");
        
        float wpm = 0;
        float acc = 0;
        int errors = 0;
        int score = 0; // We'll grab this from leaderboard if available
        
        // If loading the record throws, the statistics stay at zero and the label still updates.
        try {
            DataManager.PlayerRecord record = dataManager.getOrCreatePlayerData(username);
            if (record != null && record.statistics != null) {
                wpm = record.statistics.Wpm;
                acc = record.statistics.accuracyPercentage;
                errors = record.statistics.errorCount;
            }
        } catch (Exception e) { e.printStackTrace(); }
        
        try {
            Array<DataManager.LeaderboardEntry> lb = dataManager.getLeaderboard();
            for (DataManager.LeaderboardEntry entry : lb) {
                // The comparison is case-sensitive and the first matching entry wins; with no
                // match, the highscore shown stays 0.
                if (entry.username.equals(username)) {
                    score = entry.score;
                    break;
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
        // For example, score 120, wpm 42.25, acc 97.5 and errors 3 give "[ 120 ]", "[ 42.3 ]", "[
        // 97.5% ]" and "Total Errors: 3"; `%%` prints a literal percent sign.
        String text = String.format(
            "Current Highscore\n[ %d ]\n\nAverage WPM\n[ %.1f ]\n\nAverage Accuracy\n[ %.1f%% ]\n\nTotal Errors: %d", 
            score, wpm, acc, errors
        );
        userStatsLabel.setText(text);
        userStatsLabel.setFontScale(0.80f);
        // Selecting an account clears any earlier status message, so messages about the previous
        // account do not linger.
        statusLabel.setText("");
    }
    
    private Array<String> getAllUsernames() {
        return dataManager.getUsernames();
    }
    
    private void resetTargetUserPassword(String targetUser) {
        // The password is fixed here, and the reset-password handler's status message repeats the
        // same literal.
        String defaultPassword = "123456";
        dataManager.resetPassword(targetUser, defaultPassword);
    }
    
    /**
     * Returns true when the file is missing, since there is nothing to write, and also when the
     * file has no "leaderboard" key, in which case it is rewritten as it was. It returns false
     * only when reading, parsing or writing throws.
     */
    private boolean wipeEntireLeaderboard() {
        try {
            FileHandle file = Gdx.files.local("data/high_scores.json");
            if (file.exists()) {
                JsonReader reader = new JsonReader();
                JsonValue root = reader.parse(file);
                if (root.has("leaderboard")) {
                    root.remove("leaderboard");
                    // The key is replaced with an empty array, not simply removed, so readers
                    // still find a "leaderboard" array, and every other top-level key in the file
                    // is kept.
                    root.addChild("leaderboard", new JsonValue(JsonValue.ValueType.array));
                }
                // Passing false overwrites the file rather than appending to it; 100 is the line
                // width used by prettyPrint.
                file.writeString(root.prettyPrint(JsonWriter.OutputType.json, 100), false);
            }
            return true;
        } catch (Exception e) { e.printStackTrace(); }
        return false;
    }
    
    private void setStatus(String message, Color color) {
        statusLabel.setText(message);
        statusLabel.setColor(color);
    }
    
    @Override
    public void render(float delta) {
        ScreenUtils.clear(0.15f, 0.15f, 0.15f, 1f);
        // Stage actions are updated before drawing, so each frame shows the current state.
        stage.act(delta);
        stage.draw();
    }
    
    /**
     * Passing true re-centres the camera, keeping the 800x600 layout centred in the window after a
     * resize.
     */
    @Override public void resize(int width, int height) { stage.getViewport().update(width, height, true); }
    @Override public void pause() {}
    @Override public void resume() {}
    /**
     * The stage is disposed on hide and rebuilt in `show`, so switching screens with setScreen
     * frees it each time.
     */
    @Override public void hide() { dispose(); }
    @Override
    public void dispose() {
        // The null check covers dispose being called before `show` ever created the stage.
        if (stage != null) stage.dispose();
    }
}
