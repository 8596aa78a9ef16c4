/*
 * Shows the leaderboard held by the game's DataManager as a scrollable table of rank, player and
 * score. A REFRESH button rebuilds the table and a BACK button returns to the main menu. The stage
 * is created in show on a fixed 800 by 600 virtual viewport and disposed in hide, so each visit
 * builds a fresh UI.
 */
package com.tutorial.mygame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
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
import com.badlogic.gdx.utils.ScreenUtils;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.tutorial.mygame.data.DataManager;

public class LeaderboardScreen implements Screen {
    private final Main game;
    private Stage stage;
    private Skin skin;
    private Table leaderboardTable;
    private Label statusLabel;

    public LeaderboardScreen(Main game) {
        this.game = game;
    }

    @Override
    public void show() {
        // Because the viewport is a virtual 800x600 space, the fixed sizes below, such as the
        // 600-wide scroll pane and the 280-wide buttons, are in those units whatever the window
        // size.
        stage = new Stage(new FitViewport(800, 600));
        Gdx.input.setInputProcessor(stage);

        AssetManager assetManager = game.getAssetManager();
        // The skin must already be loaded by the asset manager; dispose frees only the stage and
        // leaves the skin to the manager.
        skin = assetManager.get("ui/SpellBattleSkin.json");

        Table root = new Table();
        root.setFillParent(true);
        root.top().padTop(30); // Push the content down a bit
        root.setBackground(skin.getDrawable("uibg"));
        stage.addActor(root);

        Label titleLabel = new Label("GLOBAL LEADERBOARD", skin);
        titleLabel.setFontScale(1.5f);
        titleLabel.setColor(Color.YELLOW);

        leaderboardTable = new Table();
        leaderboardTable.top();

        ScrollPane scrollPane = new ScrollPane(leaderboardTable, skin);
        scrollPane.setFadeScrollBars(false);

        TextButton refreshBtn = new TextButton("REFRESH", skin);
        TextButton backBtn = new TextButton("BACK", skin);

        statusLabel = new Label("", skin);
        statusLabel.setWrap(true);
        statusLabel.setAlignment(Align.center);

        buildLeaderboardTable();

        root.add(titleLabel).padBottom(10).row();
        root.add(scrollPane).width(600).height(300).padBottom(20).row();
        root.add(refreshBtn).width(280).height(55).padBottom(10).row();
        root.add(backBtn).width(280).height(55).row();
        root.add(statusLabel).width(500).padTop(15);

        refreshBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The status message is set after every rebuild, whatever the list held.
                buildLeaderboardTable();
                setStatus("Leaderboard updated.", Color.GREEN);
            }
        });

        backBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // setScreen hides this screen, and hide disposes the stage.
                game.setScreen(new MainMenuScreen(game));
            }
        });
    }

    /**
     * Clearing first lets REFRESH rebuild the table without stacking duplicate rows. Entries
     * appear in the order getLeaderboard returns them, and each rank is the list position plus
     * one, so the first entry shows "#1". A null or empty list shows a single message spanning all
     * three columns.
     */
    private void buildLeaderboardTable() {
        leaderboardTable.clear();

        Label rankH = new Label("RANK", skin);
        Label userH = new Label("PLAYER", skin);
        Label scoreH = new Label("SCORE", skin);

        // Explicitly set spacing and widths
        leaderboardTable.add(rankH).width(150).pad(10);
        leaderboardTable.add(userH).width(200).pad(10);
        leaderboardTable.add(scoreH).width(150).pad(10).row();

        Array<DataManager.LeaderboardEntry> leaderboard = game.getDataManager().getLeaderboard();

        if (leaderboard == null || leaderboard.size == 0) {
            leaderboardTable.add(new Label("No high scores recorded yet.", skin)).colspan(3).padTop(50);
        } else {
            for (int i = 0; i < leaderboard.size; i++) {
                DataManager.LeaderboardEntry entry = leaderboard.get(i);

                Label rankLabel = new Label("#" + (i + 1), skin);
                Label nameLabel = new Label(entry.username, skin);
                Label scoreLabel = new Label(String.valueOf(entry.score), skin);

                // Accent the top 3
                if (i == 0) rankLabel.setColor(Color.GOLD);
                else if (i == 1) rankLabel.setColor(new Color(0.75f, 0.75f, 0.75f, 1)); // Silver
                else if (i == 2) rankLabel.setColor(new Color(0.8f, 0.5f, 0.2f, 1)); // Bronze

                // Column widths match the headers
                leaderboardTable.add(rankLabel).width(150).pad(8);
                leaderboardTable.add(nameLabel).width(200).pad(8).left();
                leaderboardTable.add(scoreLabel).width(150).pad(8).row();
            }
        }
    }

    private void setStatus(String message, Color color) {
        statusLabel.setText(message);
        statusLabel.setColor(color);
    }

    @Override
    public void render(float delta) {
        ScreenUtils.clear(0.15f, 0.15f, 0.15f, 1f);
        stage.act(delta);
        stage.draw();
    }

    @Override
    public void resize(int width, int height) { stage.getViewport().update(width, height, true); }
    @Override public void pause() {}
    @Override public void resume() {}
    /**
     * hide disposes rather than just hiding, so showing this screen again depends on show
     * rebuilding the stage and the table.
     */
    @Override public void hide() { dispose(); }
    @Override public void dispose() { if (stage != null) stage.dispose(); }
}
