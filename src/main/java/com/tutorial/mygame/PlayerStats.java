/*
 * Shows a read-only stats page for one player account or save slot: it reads the player record
 * from the game's data manager and writes typing statistics and a save summary into two columns on
 * a scene2d stage. The username may carry a "_slot" suffix. The full name selects the record,
 * while the part before the suffix appears in the greeting and is passed on when going back.
 * show() builds every widget first and only then fills them through refreshPlayerInfo(), which the
 * Refresh button runs again and whose result picks the status message. Back and Logout both swap
 * the screen, and hide() disposes the stage, so each visit builds a fresh one.
 */
package com.tutorial.mygame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ScreenUtils;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.tutorial.mygame.data.DataManager;

public class PlayerStats implements Screen {
    private final Main game;
    /**
     * Full name including any slot suffix; it is the key used to look up the player record.
     */
    private final String currentUsername;
    private final String baseName;
    private final String role;

    private Stage stage;
    private Skin skin;

    // UI Components
    private Label welcomeLabel;
    private Label statsLabel;
    private Label saveStateLabel;
    private Label statusLabel;

    public PlayerStats(Main game, String username, String role) {
        this.game = game;
        this.currentUsername = username;
        // For example "alice_slot2" becomes "alice"; a name without "_slot" is kept whole.
        this.baseName = username.contains("_slot") ? username.substring(0, username.indexOf("_slot")) : username;
        this.role = role;
    }

    @Override
    public void show() {
        // The layout works in 800x600 virtual units scaled to fit the window; resize() updates
        // this viewport and recentres its camera.
        stage = new Stage(new FitViewport(800, 600));
        Gdx.input.setInputProcessor(stage);

        AssetManager assetManager = game.getAssetManager();
        // The skin must already be loaded by the asset manager, because AssetManager.get throws
        // for an asset that is not loaded.
        skin = assetManager.get("ui/SpellBattleSkin.json", Skin.class);

        // Main Content Table
        Table mainUiTable = new Table();
        mainUiTable.setFillParent(true);
        mainUiTable.top();
        mainUiTable.padTop(20);
        mainUiTable.setBackground(skin.getDrawable("uibg"));
        stage.addActor(mainUiTable);
        
        // Bottom Left Table for Back button
        Table bottomUiTable = new Table();
        bottomUiTable.setFillParent(true);
        // This table also fills the whole stage, but it pins its contents to the bottom-left
        // corner so the Back button sits over the main table.
        bottomUiTable.bottom().left().pad(20);
        stage.addActor(bottomUiTable);

        // Header
        Label titleLabel = new Label("Player Stats", skin);
        titleLabel.setFontScale(1.8f);
        
        welcomeLabel = new Label("", skin);
        welcomeLabel.setFontScale(1.0f);
        
        statsLabel = new Label("", skin);
        statsLabel.setFontScale(0.7f);
        statsLabel.setWrap(true);
        
        saveStateLabel = new Label("", skin);
        saveStateLabel.setFontScale(0.7f);
        saveStateLabel.setWrap(true);
        
        statusLabel = new Label("", skin);
        statusLabel.setFontScale(0.7f);
        statusLabel.setWrap(true);
        statusLabel.setColor(Color.GREEN);

        TextButton refreshBtn = new TextButton("Refresh Data", skin);
        TextButton logoutBtn = new TextButton("Logout", skin);
        TextButton backBtn = new TextButton("Back", skin);

        // Load current data from the in-memory player record
        if (refreshPlayerInfo()) {
            setStatus("Loaded statistics successfully.", Color.GREEN);
        } else {
            setStatus("Failed to load player data.", Color.SALMON);
        }

        // Layout: header rows, then two columns
        // Header Section
        mainUiTable.center();
        mainUiTable.add(titleLabel).padBottom(15).center().expandX().fillX().colspan(2).row();
        mainUiTable.add(welcomeLabel).center().expandX().fillX().colspan(2).row();
        
        titleLabel.setAlignment(Align.center);
        welcomeLabel.setAlignment(Align.center);
        
        // Left Column (Statistics and Save Summary)
        Table leftColumn = new Table();
        leftColumn.top().padTop(10);
        
        // Right Column (Control Buttons and Status)
        Table rightColumn = new Table();
        rightColumn.top().padTop(25);
        
        // The third row holds two expanding columns; the title and welcome rows span both of them
        // through colspan(2).
        mainUiTable.add(leftColumn).expand().fill();
        leftColumn.add(statsLabel).width(320).padBottom(12).row();
        leftColumn.add(saveStateLabel).width(320).padBottom(25);
        
        mainUiTable.add(rightColumn).expand().fill();
        rightColumn.add(refreshBtn).width(350).height(60).padBottom(15).row();
        rightColumn.add(logoutBtn).width(350).height(60).padBottom(15).row();
        rightColumn.add(statusLabel).width(320).padTop(5);
        
        bottomUiTable.add(backBtn).width(140).height(50);

        // Listeners
        backBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Only the base name is passed on, so the home screen never receives the slot
                // suffix.
                game.setScreen(new PlayerHomeScreen(game, baseName, role));
            }
        });

        refreshBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (refreshPlayerInfo()) {
                    setStatus("Data refreshed from Memory.", Color.GREEN);
                } else {
                    setStatus("Failed to load player data.", Color.SALMON);
                }
            }
        });

        logoutBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                game.setScreen(new LoginScreen(game));
            }
        });
    }

    /**
     * Fills the welcome, stats and save labels, falling back to default values for anything
     * missing, and returns false only when reading the record threw.
     */
    private boolean refreshPlayerInfo() {
        // "alice_slot2" yields "slot2", which the next line turns into "Slot 2"; "Base Account"
        // contains no "ot" and passes through unchanged.
        String displaySlot = currentUsername.contains("_slot") ? currentUsername.substring(currentUsername.indexOf("_slot") + 1) : "Base Account";
        displaySlot = displaySlot.substring(0, 1).toUpperCase() + displaySlot.substring(1).replace("ot", "ot "); // Format as "Slot 1"
        welcomeLabel.setText("Welcome, " + baseName + " (" + role + ") - Viewing: " + displaySlot);

        // These defaults are shown whenever the record, its statistics or its save state is
        // absent.
        float wpm = 0;
        float acc = 0;
        int errors = 0;
        long time = 0;
        boolean loaded = true;
        
        int stageNum = 1;
        int hp = 100;
        int score = 0;
        String inventoryStr = "None";
        
        try {
            // The lookup uses the full username, so each slot has its own record.
            DataManager.PlayerRecord player = game.getDataManager().getOrCreatePlayerData(currentUsername);
            if (player != null) {
                if (player.statistics != null) {
                    wpm = player.statistics.Wpm;
                    acc = player.statistics.accuracyPercentage;
                    errors = player.statistics.errorCount;
                    time = player.statistics.totalTimePlayed;
                }
                if (player.saveState != null) {
                    // A stored stage of zero or below displays as 1 and a health of zero or below
                    // displays as 100; the score is shown exactly as stored.
                    stageNum = (player.saveState.currentStage > 0) ? player.saveState.currentStage : 1;
                    hp = (player.saveState.currentHealth > 0) ? player.saveState.currentHealth : 100;
                    score = player.saveState.currentScore;
                    
                    if (player.saveState.inventory != null) {
                        Array<String> activeItems = new Array<>();
                        for (String item : player.saveState.inventory) {
                            // Null entries, "EMPTY" placeholders and blank strings are left out of
                            // the listing.
                            if (item != null && !item.equals("EMPTY") && !item.trim().isEmpty()) {
                                activeItems.add(item);
                            }
                        }
                        if (activeItems.size > 0) {
                            // For example ["Potion", "EMPTY", "Key"] is shown as "Potion, Key".
                            inventoryStr = activeItems.toString(", ");
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            loaded = false;
        }

        StringBuilder statSb = new StringBuilder();
        statSb.append("Statistics\n");
        // WPM and accuracy are rounded to one decimal place.
        statSb.append("WPM: ").append(String.format("%.1f", wpm)).append("\n");
        statSb.append("Accuracy: ").append(String.format("%.1f", acc)).append("%\n");
        statSb.append("Error Count: ").append(errors).append("\n");
        statSb.append("Total Time Played: ").append(time).append(" seconds");
        statsLabel.setText(statSb.toString());

        StringBuilder saveSb = new StringBuilder();
        saveSb.append("Save Summary\n");
        saveSb.append("Stage: ").append(stageNum).append("\n");
        saveSb.append("HP: ").append(hp).append("\n");
        saveSb.append("Score: ").append(score).append("\n");
        saveSb.append("Inventory: ").append(inventoryStr);
        saveStateLabel.setText(saveSb.toString());
        return loaded;
    }

    private void setStatus(String message, Color color) {
        statusLabel.setText(message);
        statusLabel.setColor(color);
    }

    @Override
    public void render(float delta) {
        ScreenUtils.clear(0.2f, 0.2f, 0.2f, 1f);
        stage.act(delta);
        stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        stage.getViewport().update(width, height, true);
    }

    @Override
    public void pause() {}

    @Override
    public void resume() {}

    @Override
    public void hide() {
        // Disposing here means the stage is never reused after leaving the screen; the skin
        // belongs to the asset manager and is not disposed.
        dispose();
    }

    @Override
    public void dispose() {
        if (stage != null) {
            stage.dispose();
        }
    }
}
