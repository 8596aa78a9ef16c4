/*
 * Shows four save-slot buttons for one user and opens the gameplay screen for whichever slot holds
 * saved data. Each slot id is the base username plus "_slot1" to "_slot4". A slot counts as filled
 * only if data/player_data.json has a player whose username equals that id, and this lookup runs
 * once per button while show builds the stage. Back and Logout go to the home and login screens,
 * and hide disposes the stage, so each visit rebuilds the UI from scratch.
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
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.ScreenUtils;
import com.badlogic.gdx.utils.viewport.FitViewport;

public class LoadGameScreen implements Screen {
    private final Main game;
    private final String username;
    private final String role;
    private Stage stage;
    private Skin skin;

    public LoadGameScreen(Main game, String username, String role) {
        this.game = game;
        // If a slot name is passed here, cut it off so the real username
        // is used for the buttons below.
        this.username = username.contains("_slot") ? username.substring(0, username.indexOf("_slot")) : username;
        this.role = role;
    }

    @Override
    public void show() {
        // The 800x600 FitViewport keeps the layout's proportions on any window shape. Making the
        // stage the input processor is what lets its buttons receive clicks.
        stage = new Stage(new FitViewport(800, 600));
        Gdx.input.setInputProcessor(stage);
        
        AssetManager am = game.getAssetManager();
        // The skin comes from the game's AssetManager rather than being created here, so dispose
        // leaves it alone, and it must already be loaded before show runs.
        skin = am.get("ui/SpellBattleSkin.json", Skin.class);

        Table centerTable = new Table();
        centerTable.setFillParent(true);
        centerTable.center();
        centerTable.setBackground(skin.getDrawable("uibg"));
        stage.addActor(centerTable);

        Table bottomTable = new Table();
        bottomTable.setFillParent(true);
        // This second full-size table aligns its content to the bottom with 20 units of padding
        // and overlays the centred table.
        bottomTable.bottom().pad(20);
        stage.addActor(bottomTable);

        Label titleLabel = new Label("Select Save to Load", skin);
        titleLabel.setFontScale(2.5f);
        // colspan(4) lets the title span the four slot buttons added on the next row.
        centerTable.add(titleLabel).colspan(4).padBottom(50).row();

        TextButton slot1Btn = createSlotButton(username + "_slot1", "Save Slot\n1");
        TextButton slot2Btn = createSlotButton(username + "_slot2", "Save Slot\n2");
        TextButton slot3Btn = createSlotButton(username + "_slot3", "Save Slot\n3");
        TextButton slot4Btn = createSlotButton(username + "_slot4", "Save Slot\n4");

        // Four buttons at 155 with 10 padding on each side take 4 × 175 = 700 units, which fits
        // inside the 800-wide viewport.
        float btnSize = 155; 
        centerTable.add(slot1Btn).width(btnSize).height(btnSize).pad(10);
        centerTable.add(slot2Btn).width(btnSize).height(btnSize).pad(10);
        centerTable.add(slot3Btn).width(btnSize).height(btnSize).pad(10);
        centerTable.add(slot4Btn).width(btnSize).height(btnSize).pad(10);

        TextButton backButton = new TextButton("Back", skin);
        TextButton logoutButton = new TextButton("Logout", skin);

        // expandX on the Back cell takes all spare width, which pushes Logout to the right edge.
        bottomTable.add(backButton).width(150).height(50).left().expandX();
        bottomTable.add(logoutButton).width(150).height(50).right();

        backButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                game.setScreen(new PlayerHomeScreen(game, username, role));
            }
        });

        logoutButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                game.setScreen(new LoginScreen(game));
            }
        });
    }

    /**
     * Returns true only when the file exists, parses, has a "players" array, and one entry's
     * username matches exactly. For "alice_slot2", only an entry named "alice_slot2" counts, not
     * "alice". Any exception while reading or parsing makes the result false, including an entry
     * without a username field.
     */
    private boolean checkSlotExists(String slotIdentifier) {
        try {
            FileHandle file = Gdx.files.local("data/player_data.json");
            if (file.exists()) {
                JsonReader json = new JsonReader();
                JsonValue root = json.parse(file);
                JsonValue players = root.get("players");
                if (players != null) {
                    for (JsonValue p : players) {
                        if (p.getString("username").equals(slotIdentifier)) {
                            return true; 
                        }
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Filled slots get the plain label and a listener that opens GameplayScreen, passing the slot
     * id as the user name. Empty slots get an "EMPTY" prefix, a grey tint and no listener, so
     * clicking them does nothing.
     */
    private TextButton createSlotButton(String slotIdentifier, String defaultText) {
        boolean hasData = checkSlotExists(slotIdentifier);
        
        TextButton btn;
        if (hasData) {
            btn = new TextButton(defaultText, skin);
            btn.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    game.setScreen(new GameplayScreen(game, slotIdentifier, role));
                }
            });
        } else {
             btn = new TextButton("EMPTY\n" + defaultText, skin);
             btn.setDisabled(true);
             btn.setColor(Color.GRAY);
        }
        return btn;
    }

    @Override
    public void render(float delta) {
        ScreenUtils.clear(0.2f, 0.2f, 0.2f, 1f);
        stage.act(delta);
        stage.draw();
    }

    @Override public void resize(int width, int height) { stage.getViewport().update(width, height, true); }
    @Override public void pause() {}
    @Override public void resume() {}
    @Override public void hide() { dispose(); }
    /**
     * The null check covers dispose being called before show ever built a stage.
     */
    @Override public void dispose() { if (stage != null) stage.dispose(); }
}
