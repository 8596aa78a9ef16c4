/*
 * Shows the opening menu: a title image and two buttons over a background on an 800 by 600 stage.
 * Login opens LoginScreen and Leaderboard opens LeaderboardScreen. show builds the whole stage
 * from textures and a skin that must already be loaded in the game's AssetManager, and sends input
 * to that stage. render and resize use the stage, so show has to run before them. hide disposes
 * the stage, so each return to the menu rebuilds it through show.
 */
package com.tutorial.mygame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.ScreenUtils;
import com.badlogic.gdx.utils.viewport.FitViewport;

public class MainMenuScreen implements Screen {
    private final Main game;
    private Stage stage;
    private Skin skin;

    public MainMenuScreen(Main game) {
        this.game = game;
    }

    @Override
    public void show() {
        // FitViewport keeps the 800x600 layout's aspect ratio in any window size; resize passes
        // true so the camera stays centred on it.
        stage = new Stage(new FitViewport(800, 600));
        Gdx.input.setInputProcessor(stage);

        AssetManager am = game.getAssetManager();
        // The AssetManager owns the skin and textures, which is why dispose releases only the
        // stage.
        skin = am.get("ui/SpellBattleSkin.json", Skin.class);

        Table table = new Table();
        table.setFillParent(true);
        table.setBackground(new TextureRegionDrawable(am.get("bg.png", Texture.class)));
        table.center();
        stage.addActor(table);

        Image titleImage = new Image(am.get("title.png", Texture.class));

        TextButton loginButton = new TextButton("Login", skin);
        TextButton leaderboardButton = new TextButton("Leaderboard", skin);

        // One column: each row() closes a row, so the title sits 50 units above Login, and Login
        // sits 15 units above Leaderboard.
        table.add(titleImage).padBottom(50).row();
        table.add(loginButton).width(300).height(60).padBottom(15).row();
        table.add(leaderboardButton).width(300).height(60);

        loginButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                game.setScreen(new LoginScreen(game));
            }
        });
        leaderboardButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                game.setScreen(new LeaderboardScreen(game));
            }
        });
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
        dispose();
    }

    @Override
    public void dispose() {
        if (stage != null) stage.dispose();
    }
}
