/*
 * Shows a password reset form with a username field and two masked password fields, checks the
 * input locally, then asks the game's data manager to store the new password. show builds a fresh
 * stage each time and gives it input. The Submit listener runs handleResetPassword, which reports
 * every outcome through setStatus on one label, and Back returns to the login screen. hide
 * disposes the stage, so show must run again before the screen is rendered.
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
import com.badlogic.gdx.utils.ScreenUtils;
import com.badlogic.gdx.utils.viewport.FitViewport;

public class PasswordRecoveryScreen implements Screen {
    private final Main game;
    private Stage stage;
    private Skin skin;
    
    private TextField usernameField;
    private TextField newPasswordField;
    private TextField confirmPasswordField;
    private Label statusLabel;

    public PasswordRecoveryScreen(Main game) {
        this.game = game;
    }

    @Override
    public void show() {
        // A FitViewport with an 800 by 600 world keeps the layout sizes below in world units,
        // scaled and letterboxed to fit the window.
        stage = new Stage(new FitViewport(800, 600));
        // Input goes only to this stage, replacing whatever processor the previous screen set.
        Gdx.input.setInputProcessor(stage);

        AssetManager assetManager = game.getAssetManager(); 
        // The skin must already be loaded by the shared AssetManager, since get fails otherwise;
        // the manager owns it, so dispose here releases only the stage.
        skin = assetManager.get("ui/SpellBattleSkin.json");

        Table table = new Table();
        table.setFillParent(true);
        table.setBackground(skin.getDrawable("uibg")); 
        stage.addActor(table);

        Label titleLabel = new Label("Reset Password", skin);
        titleLabel.setFontScale(2f);

        usernameField = new TextField("", skin);
        usernameField.setMessageText("Enter Username");

        newPasswordField = new TextField("", skin);
        newPasswordField.setMessageText("Enter New Password");
        // Password mode shows each typed character as '*', while getText still returns the real
        // text.
        newPasswordField.setPasswordMode(true);
        newPasswordField.setPasswordCharacter('*');

        confirmPasswordField = new TextField("", skin);
        confirmPasswordField.setMessageText("Confirm New Password");
        confirmPasswordField.setPasswordMode(true);
        confirmPasswordField.setPasswordCharacter('*');

        TextButton submitBtn = new TextButton("Submit", skin);
        TextButton backBtn = new TextButton("Back", skin);
        
        statusLabel = new Label("", skin);
        statusLabel.setFontScale(0.75f);
        statusLabel.setWrap(true);
        statusLabel.setColor(Color.WHITE);

        // Each row call ends a table row, so the widgets stack vertically in this order; the
        // status label is the last row and needs no row call.
        table.add(titleLabel).padBottom(35).row();
        table.add(usernameField).width(375).height(60).padBottom(15).row();
        table.add(newPasswordField).width(375).height(60).padBottom(15).row();
        table.add(confirmPasswordField).width(375).height(60).padBottom(20).row();
        table.add(submitBtn).width(300).height(60).padBottom(15).row();
        table.add(backBtn).width(300).height(60).padBottom(20).row();
        table.add(statusLabel).center().width(320).padTop(5);

        submitBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                handleResetPassword();
            }
        });

        backBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                game.setScreen(new LoginScreen(game));
            }
        });
    }

    private void handleResetPassword() {
        // Only the username is trimmed; the passwords are used exactly as typed, so spaces count
        // toward their length.
        String username = usernameField.getText().trim();
        String newPassword = newPasswordField.getText();
        String confirmPassword = confirmPasswordField.getText();

        // Checks run in a fixed order and stop at the first failure, so an empty field is reported
        // before a short or mismatched password.
        if (username.isEmpty() || newPassword.isEmpty() || confirmPassword.isEmpty()) {
            setStatus("Please fill in all fields.", Color.RED);
            return;
        }
        
        // For example, a new password of "abc" fails here even if the confirmation matches, while
        // "abcd" goes on to the match check.
        if (newPassword.length() < 4) {
            setStatus("Password must be at least 4 characters.", Color.RED);
            return;
        }

        if (!newPassword.equals(confirmPassword)) {
            setStatus("Passwords do not match.", Color.RED);
            return;
        }

        // A false result is shown as an unknown username, and the fields stay filled so the user
        // can correct them.
        boolean success = game.getDataManager().resetPassword(username, newPassword);
        if (success) {
            // Reset fields
            usernameField.setText("");
            newPasswordField.setText("");
            confirmPasswordField.setText("");
            setStatus("Password reset successful.", Color.GREEN);
        } else {
            setStatus("Username not found.", Color.RED);
        }
    }

    /**
     * Both text and color are set each time, so a success message never keeps the red of an
     * earlier error.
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
        // Passing true recentres the camera on the 800 by 600 world after each window resize.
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
