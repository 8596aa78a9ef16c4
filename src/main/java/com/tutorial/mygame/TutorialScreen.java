/*
 * Shows the game's controls as a text list with a Back button, on its own 800 by 600 stage that
 * receives input while it is shown. It is built with the GameplayScreen it came from and hands
 * that same object back, so the game goes on in the state it was left in rather than starting
 * over. show builds everything from the shared skin in the AssetManager. hide disposes the stage,
 * so show must run again before the next render.
 */
package com.tutorial.mygame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.ScreenUtils;
import com.badlogic.gdx.utils.viewport.FitViewport;

public class TutorialScreen implements Screen {
    private final Main game;
    /**
     * The screen to return to; Back passes this instance back and never creates a new one.
     */
    private final GameplayScreen screen;
    private Stage stage;
    private Skin skin;

    public TutorialScreen(Main game, GameplayScreen screen) {
        this.game = game;
        this.screen = screen;
    }

    @Override
    public void show() {
        stage = new Stage(new FitViewport(800, 600));
        Gdx.input.setInputProcessor(stage);

        AssetManager am = game.getAssetManager();
        skin = am.get("ui/SpellBattleSkin.json", Skin.class);

        Table table = new Table();
        table.setFillParent(true);
        table.setBackground(skin.getDrawable("uibg"));
        table.center();
        stage.addActor(table);

        Label titleLabel = new Label("How to Play", skin);
        // Only the title is scaled; the controls label keeps the skin font at its normal size.
        titleLabel.setFontScale(2f);

        // Each \n starts a new line inside this one label, so the whole list fills a single table
        // cell.
        Label controlsLabel = new Label(
            "WASD - Move\n" +
            "Mouse - Aim\n" +
            "SPACE / Left Click - Fire the selected spell\n" +
            "ENTER - Cast a spell by typing its chant\n" +
            "1-6 - Select a hotbar slot\n" +
            "TAB - Inventory (WASD move, ENTER grab and swap, Confirm drinks)\n" +
            "E - Open doors and chests\n" +
            "ESC - Pause", skin);

        TextButton backBtn = new TextButton("Back", skin);

        table.add(titleLabel).padBottom(30).row();
        table.add(controlsLabel).padBottom(30).row();
        table.add(backBtn).width(300).height(60);

        backBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // After this frame, so the game does not take the click as a left click to fire
                Gdx.app.postRunnable(() -> game.setScreen(screen));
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
        // true recentres the camera on the 800x600 layout after the window changes size.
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
