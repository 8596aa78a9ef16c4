/*
 * Logs a user in or registers a new one from a username and password form, leaving checks and
 * storage to the game's DataManager. show builds the stage and wires four buttons. Login and
 * Register read the two fields and report results through a shared status label, while Back and
 * Reset Password switch to the main menu and recovery screens. A successful login passes the
 * trimmed username and the role returned by authenticate to PlayerHomeScreen. hide disposes the
 * stage, so a later show rebuilds it.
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
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.ScreenUtils;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.tutorial.mygame.data.DataManager;

public class LoginScreen implements Screen {
    private final Main game;
    private Stage stage;
    private Skin skin;
    /**
     * The fields and status label are members because the click handlers read and update them
     * after show returns.
     */
    private TextField usernameField;
    private TextField passwordField;
    private Label statusLabel;

    public LoginScreen(Main game) {
        this.game = game;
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

        Table bottomLeftTable = new Table();
        bottomLeftTable.setFillParent(true);
        bottomLeftTable.bottom().left().pad(20);
        stage.addActor(bottomLeftTable);

        Label titleLabel = new Label("Login", skin);
        titleLabel.setFontScale(2.5f);

        usernameField = new TextField("", skin);
        usernameField.setMessageText("Enter Username");

        passwordField = new TextField("", skin);
        passwordField.setMessageText("Enter Password");
        // Password mode displays each typed character as '*', while getText still returns the real
        // text.
        passwordField.setPasswordMode(true);
        passwordField.setPasswordCharacter('*');

        TextButton loginButton = new TextButton("Login", skin);
        TextButton registerButton = new TextButton("Register", skin);
        TextButton backButton = new TextButton("Back", skin);

        // A text-only style: the null up, down and over drawables leave no button background, and
        // the font turns yellow under the mouse so the button reads like a link.
        TextButton.TextButtonStyle linkStyle = new TextButton.TextButtonStyle();
        linkStyle.font = skin.getFont("alagard");
        linkStyle.up = null;
        linkStyle.down = null;
        linkStyle.over = null;
        linkStyle.fontColor = Color.WHITE;
        linkStyle.overFontColor = Color.YELLOW;

        TextButton resetButton = new TextButton("Reset Password", linkStyle);

        statusLabel = new Label("", skin);
        statusLabel.setColor(Color.WHITE);
        // Wrapping only takes effect with a fixed width, which the 420-wide cell below supplies.
        statusLabel.setWrap(true);
        statusLabel.setAlignment(Align.center);

        // The form uses two columns. Single widgets take colspan(2), while Login and Register sit
        // side by side at 180 each with 10 padding on each side of the gap.
        table.add(titleLabel).colspan(2).padBottom(40).row();
        table.add(usernameField).width(300).height(50).colspan(2).padBottom(20).row();
        table.add(passwordField).width(300).height(50).colspan(2).padBottom(20).row();
        table.add(loginButton).width(180).height(50).padRight(10).padBottom(20);
        table.add(registerButton).width(180).height(50).padLeft(10).padBottom(20).row();
        table.add(resetButton).colspan(2).padBottom(20).row();
        table.add(statusLabel).width(420).colspan(2).padTop(10);

        bottomLeftTable.add(backButton).width(140).height(50);

        loginButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) { handleLogin(); }
        });
        registerButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) { handleRegister(); }
        });
        backButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                game.setScreen(new MainMenuScreen(game));
            }
        });
        resetButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                game.setScreen(new PasswordRecoveryScreen(game));
            }
        });
    }

    private void handleLogin() {
        // Only the username is trimmed, so " bob " logs in as "bob". Spaces in the password are
        // kept and compared.
        String username = usernameField.getText().trim();
        String password = passwordField.getText();

        if (username.isEmpty() || password.isEmpty()) {
            setStatus("Please enter both username and password.", Color.SALMON);
            return;
        }

        DataManager data = game.getDataManager();
        // A null role means authentication failed; any other value is the user's role and is
        // passed on to the home screen.
        String role = data.authenticate(username, password);

        if (role == null) {
            setStatus("Invalid username or password.", Color.SALMON);
        } else {
            // The password is cleared before the screen switch so it doesn't stay in the field.
            passwordField.setText("");
            setStatus("Login successful. Signed in as " + role + ".", Color.GREEN);
            // Errors thrown while building or showing the home screen are caught and reported
            // here, rather than escaping the click handler.
            try {
                game.setScreen(new PlayerHomeScreen(game, username, role));
            } catch (Exception e) {
                setStatus("Failed to open PlayerHomeScreen.", Color.SALMON);
                e.printStackTrace();
            }
        }
    }

    private void handleRegister() {
        String username = usernameField.getText().trim();
        String password = passwordField.getText();

        if (username.isEmpty() || password.isEmpty()) {
            setStatus("Please enter a username and password to register.", Color.SALMON);
            return;
        }
        // The length counts the untrimmed text, so "abc" is rejected while "abcd", or even four
        // spaces, is accepted.
        if (password.length() < 4) {
            setStatus("Password must be at least 4 characters long.", Color.SALMON);
            return;
        }

        DataManager data = game.getDataManager();
        // The taken-name check runs first so that case gets its own message. A false from
        // registerPlayer is reported only as a general failure.
        if (data.usernameExists(username)) {
            setStatus("That username is already taken.", Color.SALMON);
            return;
        }

        boolean success = data.registerPlayer(username, password);
        if (success) {
            setStatus("Registration successful. You can now log in.", Color.GREEN);
            passwordField.setText(""); 
        } else {
            setStatus("Registration failed. Please try again.", Color.SALMON);
        }
    }

    /**
     * The colour is set on the label actor and tints the whole message: salmon for errors and
     * green for success.
     */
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
        dispose();
    }
    @Override
    public void dispose() {
        if (stage != null) { stage.dispose(); }
    }
}
