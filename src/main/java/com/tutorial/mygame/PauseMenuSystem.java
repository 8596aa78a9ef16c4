/*
 * Builds a scene2d pause screen: a dimmed full-screen overlay, a menu window and a save-slot
 * window, all added to the given stage once at construction and hidden. toggleVisibility is the
 * single switch that shows or hides the set together. Resume, how-to-play, quit and every slot
 * button first hide the set through it, then notify the PauseCallback. Save-and-quit and cancel
 * only swap the two windows, so at most one window is visible while paused. resize recenters both
 * windows on the stage.
 */
package com.tutorial.mygame;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

public class PauseMenuSystem {
    private Skin skin;
    private Stage stage;
    /**
     * Flipped only by toggleVisibility, so a call made while hidden shows the menu and a call made
     * while shown hides it.
     */
    private boolean isVisible = false;
    private Table pauseOverlay;
    private Window pauseWindow;
    private Window saveSlotWindow;
    private PauseCallback callback;

    public interface PauseCallback {
        void onResume();
        void onSaveAndQuit(int slotIndex);
        void onQuit();
        void onShowTutorial();
    }

    /**
     * Builds the whole UI at once, so the skin must already hold a "white" drawable and default
     * Label, TextButton and Window styles, and the stage must be non-null.
     */
    public PauseMenuSystem(Skin skin, Stage stage, PauseCallback callback) {
        this.skin = skin;
        this.stage = stage;
        this.callback = callback;
        setupUI();
    }

    private void setupUI() {
        pauseOverlay = new Table();
        pauseOverlay.setFillParent(true);
        // A touchable full-screen actor is returned by hit detection, so it takes touches that
        // would otherwise reach actors drawn beneath it while paused.
        pauseOverlay.setTouchable(Touchable.enabled);
        pauseOverlay.setVisible(false);
        // Tints the skin's "white" drawable to black at 65% opacity to dim the scene behind the
        // menu.
        pauseOverlay.setBackground(skin.newDrawable("white", new Color(0, 0, 0, 0.65f)));
        stage.addActor(pauseOverlay);

        pauseWindow = new Window("", skin);
        pauseWindow.setVisible(false);
        pauseWindow.setMovable(false);
        pauseWindow.setResizable(false);
        pauseWindow.setKeepWithinStage(true);

        Label pauseTitle = new Label("PAUSED", skin);
        pauseTitle.setFontScale(1.4f);
        pauseTitle.setAlignment(Align.center);

        TextButton resumeButton = new TextButton("RESUME", skin);
        TextButton tutorialButton = new TextButton("HOW TO PLAY", skin);
        TextButton saveQuitButton = new TextButton("SAVE AND QUIT", skin);
        TextButton quitButton = new TextButton("QUIT", skin);

        resumeButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Hides the menu before notifying, so the callback already sees isVisible() return
                // false.
                toggleVisibility();
                if (callback != null) callback.onResume();
            }
        });

        tutorialButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                toggleVisibility();
                if (callback != null) callback.onShowTutorial();
            }
        });

        saveQuitButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                showSaveSlotSelection();
            }
        });

        quitButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                toggleVisibility();
                if (callback != null) callback.onQuit();
            }
        });

        // Every later cell in this window gets a 360 by 70 size with 12 padding. pack then sizes
        // the window to fit those rows.
        pauseWindow.defaults().width(360).height(70).pad(12);
        pauseWindow.add(pauseTitle).padTop(10).padBottom(15).center().row();
        pauseWindow.add(resumeButton).row();
        pauseWindow.add(tutorialButton).row();
        pauseWindow.add(saveQuitButton).row();
        pauseWindow.add(quitButton).padBottom(10).row();
        pauseWindow.pack();
        stage.addActor(pauseWindow);

        saveSlotWindow = new Window("", skin);
        saveSlotWindow.setVisible(false);
        saveSlotWindow.setMovable(false);
        saveSlotWindow.setResizable(false);
        saveSlotWindow.setKeepWithinStage(true);
        
        Label slotTitle = new Label("SELECT SAVE SLOT", skin);
        slotTitle.setAlignment(Align.center);
        
        saveSlotWindow.defaults().width(360).height(60).pad(10);
        saveSlotWindow.add(slotTitle).padTop(10).padBottom(15).center().row();

        // Slots are numbered 1 to 4, and that number is passed unchanged to onSaveAndQuit.
        for (int i = 1; i <= 4; i++) {
            // The anonymous listener needs an effectively final copy, because i keeps changing
            // after the listener is created.
            final int slotIndex = i;
            TextButton slotBtn = new TextButton("Overwrite Slot " + i, skin);
            slotBtn.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    toggleVisibility();
                    if (callback != null) callback.onSaveAndQuit(slotIndex);
                }
            });
            saveSlotWindow.add(slotBtn).row();
        }

        TextButton cancelBtn = new TextButton("CANCEL", skin);
        cancelBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Leaves isVisible and the overlay untouched, so the game stays paused and only
                // the windows swap back.
                saveSlotWindow.setVisible(false);
                pauseWindow.setVisible(true);
            }
        });
        saveSlotWindow.add(cancelBtn).padBottom(10).padTop(10).row();
        
        saveSlotWindow.pack();
        stage.addActor(saveSlotWindow);
    }

    private void showSaveSlotSelection() {
        pauseWindow.setVisible(false);
        saveSlotWindow.setVisible(true);
    }

    public void toggleVisibility() {
        isVisible = !isVisible;
        pauseOverlay.setVisible(isVisible);
        
        if (isVisible) {
            pauseWindow.setVisible(true);
            saveSlotWindow.setVisible(false);
            
            // Calling toFront in this order stacks the overlay under both windows, with the
            // save-slot window on top. It also places all three above any actors added to the
            // stage since construction.
            pauseOverlay.toFront();
            pauseWindow.toFront();
            saveSlotWindow.toFront();
            
            stage.setKeyboardFocus(pauseWindow);
            stage.setScrollFocus(pauseWindow);
        } else {
            pauseWindow.setVisible(false);
            saveSlotWindow.setVisible(false);
            // Drops the keyboard and scroll focus given to pauseWindow when it was shown.
            stage.unfocusAll();
        }
    }

    public boolean isVisible() {
        return isVisible;
    }

    /**
     * The windows are positioned only here, so they stay where pack left them until this runs. The
     * stage's own size is read, so its viewport should be updated before calling.
     */
    public void resize(int width, int height) {
        if (pauseWindow != null) {
            // With Align.center the given point becomes the window's center. For example, a 1280
            // by 720 stage puts it at (640, 360).
            pauseWindow.setPosition(stage.getWidth() / 2f, stage.getHeight() / 2f, Align.center);
        }
        if (saveSlotWindow != null) {
            saveSlotWindow.setPosition(stage.getWidth() / 2f, stage.getHeight() / 2f, Align.center);
        }
    }
}
