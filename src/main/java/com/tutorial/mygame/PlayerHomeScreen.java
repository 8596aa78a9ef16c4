/*
 * Shows the logged-in player's home menu with a greeting, a summary of their typing statistics and
 * buttons that lead to other screens. show builds a new stage each time, fills the statistics
 * label through refreshPlayerInfo, and wires each button to replace this screen through
 * game.setScreen. An extra Admin Panel button is added only for the admin role. hide disposes the
 * stage, so nothing built here outlives the visit.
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
import com.badlogic.gdx.utils.ScreenUtils;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.tutorial.mygame.data.DataManager;

public class PlayerHomeScreen implements Screen {
    private final Main game;
    /**
     * username and role are kept so they can be passed on to the screens opened from here.
     */
    private final String username;
    private final String role;
    private Stage stage;
    private Skin skin;
    private Label welcomeLabel;
    private Label statsLabel;

    public PlayerHomeScreen(Main game, String username, String role) {
        this.game = game;
        this.username = username;
        this.role = role;
    }

    @Override
    public void show() {
        stage = new Stage(new FitViewport(800, 600));
        Gdx.input.setInputProcessor(stage);

        AssetManager assetManager = game.getAssetManager(); 
        // The skin comes from the shared AssetManager, which must have loaded it already, and is
        // not disposed by this screen.
        this.skin = assetManager.get("ui/SpellBattleSkin.json", Skin.class);

        Table table = new Table();
        table.setFillParent(true);
        table.setBackground(skin.getDrawable("uibg")); 
        table.center();
        stage.addActor(table);

        Label titleLabel = new Label("Player Home", skin);
        titleLabel.setFontScale(2f);

        welcomeLabel = new Label("Welcome, " + username, skin);
        welcomeLabel.setColor(Color.YELLOW);

        statsLabel = new Label("", skin);

        TextButton newGameBtn = new TextButton("New Game", skin);
        TextButton loadGameBtn = new TextButton("Load Game", skin);
        TextButton statsBtn = new TextButton("Stats", skin);
        TextButton logoutBtn = new TextButton("Logout", skin);
        // Calling equalsIgnoreCase on the constant accepts "admin" or "ADMIN" and gives false for
        // a null role instead of throwing; other roles get null, which the layout and listener
        // code below check for.
        TextButton adminPanelBtn = "Admin".equalsIgnoreCase(role) ? new TextButton("Admin Panel", skin) : null;

        // Must run after statsLabel is created above, since refreshPlayerInfo writes into it.
        refreshPlayerInfo();

        table.add(titleLabel).padBottom(10).row();
        table.add(welcomeLabel).padBottom(20).row();
        table.add(statsLabel).padBottom(10).row();
        table.add(newGameBtn).width(300).height(60).padBottom(15).row();
        table.add(loadGameBtn).width(300).height(60).padBottom(15).row();
        table.add(statsBtn).width(300).height(60).padBottom(15).row();
        if (adminPanelBtn != null) {
            table.add(adminPanelBtn).width(300).height(60).padBottom(15).row();
        }
        // Logout is the last row, so no row call follows it.
        table.add(logoutBtn).width(300).height(60).padBottom(20);

        newGameBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The player's save state is reset first, so the GameplayScreen is constructed
                // only after the reset.
                game.getDataManager().resetSaveState(username);
                game.setScreen(new GameplayScreen(game, username, role));
            }
        });

        loadGameBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                game.setScreen(new LoadGameScreen(game, username, role));
            }
        });

        statsBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                game.setScreen(new PlayerStats(game, username, role));
            }
        });
        
        if (adminPanelBtn != null) {
            adminPanelBtn.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    game.setScreen(new AdminControlScreen(game, username, role));
                }
            });
        }

        logoutBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Logging out returns to the main menu, which is not given the username or role
                // held here.
                game.setScreen(new MainMenuScreen(game));
            }
        });
    }

    /**
     * Fills the statistics line from the player's record, creating one if needed; for example a
     * Wpm of 42 and an accuracy of 95 give "Avg WPM: 42 | Accuracy: 95%". If the record or its
     * statistics are null the label stays empty, and any exception shows an error text instead of
     * breaking show.
     */
    private void refreshPlayerInfo() {
        try {
            DataManager.PlayerRecord player = game.getDataManager().getOrCreatePlayerData(username);
            if (player != null && player.statistics != null) {
                statsLabel.setText("Avg WPM: " + player.statistics.Wpm +
                        " | Accuracy: " + player.statistics.accuracyPercentage + "%");
            }
        } catch (Exception e) {
            statsLabel.setText("Error loading statistics.");
        }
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
        // Leaving this screen disposes its stage; show rebuilds everything if the screen is shown
        // again.
        dispose();
    }

    @Override
    public void dispose() {
        if (stage != null) stage.dispose();
    }
}
