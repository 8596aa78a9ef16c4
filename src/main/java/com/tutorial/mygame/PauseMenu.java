/*
 * Runs the in-game pause overlay: it checks for Escape each frame, opens or closes the
 * PauseMenuSystem, and switches where input goes. While the menu is open only the stage receives
 * input, and on resume the gameplay InputMultiplexer is restored. The callback given to
 * PauseMenuSystem sends its buttons back to the GameplayScreen for saving, quitting or showing the
 * tutorial, and keeps isPaused in step with the menu.
 */
package com.tutorial.mygame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

public class PauseMenu {
    private final Stage stage;
    private final InputMultiplexer inputMultiplexer; 
    private final HUD hud;
    private final GameplayScreen screen;
    private final Main game;
    
    /**
     * Mirrors the pause menu's visibility after each toggle and is cleared by the resume and
     * tutorial callbacks.
     */
    public boolean isPaused = false;
    
    private PauseMenuSystem pauseMenuSystem;

    public PauseMenu(Main game, String username, String role, Skin skin, Stage stage, InputMultiplexer inputMultiplexer, 
                     Player player, HUD hud, GameplayScreen screen) {
        this.game = game;
        this.stage = stage;
        this.inputMultiplexer = inputMultiplexer;
        this.hud = hud;
        this.screen = screen;

        this.pauseMenuSystem = new PauseMenuSystem(skin, stage, new PauseMenuSystem.PauseCallback() {
            @Override
            public void onResume() {
                isPaused = false;
                Gdx.input.setInputProcessor(inputMultiplexer);
            }

            @Override
            public void onSaveAndQuit(int slotIndex) {
                // The game is saved into the chosen slot before leaving, so the slot holds the
                // state at the moment of quitting.
                screen.saveGame(slotIndex);
                screen.quitToPlayerHome();
            }

            @Override
            public void onQuit() {
                screen.quitToPlayerHome();
            }

            @Override
            public void onShowTutorial() {
                isPaused = false;
                game.setScreen(new TutorialScreen(game, screen));
            }
        });
    }

    public void update(float delta) {
        // Escape closes the innermost layer first: an open inventory, then an active spell cast,
        // and only then the pause menu itself.
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) {
            if (hud.inventorySystem != null && hud.inventorySystem.isVisible()) {
                hud.inventorySystem.toggleVisibility();
            } else if (hud.spellCastingSystem != null && hud.spellCastingSystem.isCasting()) {
                hud.spellCastingSystem.cancelCasting();
            } else {
                togglePause();
            }
        }
    }

    public void togglePause() {
        // Pausing is refused during a spell cast, so the cast must finish or be cancelled first.
        if (hud.spellCastingSystem != null && hud.spellCastingSystem.isCasting()) return;

        if (pauseMenuSystem != null) {
            pauseMenuSystem.toggleVisibility();
            isPaused = pauseMenuSystem.isVisible();
            
            if (isPaused) {
                // An open inventory is closed as the menu opens, so it is not left showing under
                // it.
                if (hud.inventorySystem != null && hud.inventorySystem.isVisible()) {
                    hud.inventorySystem.toggleVisibility();
                }
                Gdx.input.setInputProcessor(stage);
            } else {
                Gdx.input.setInputProcessor(inputMultiplexer);
            }
        }
    }

    public void toggleVisibility() {
        // Only opens the menu; if it is already visible nothing happens, unlike togglePause.
        if (pauseMenuSystem != null && !pauseMenuSystem.isVisible()) {
            togglePause();
        }
    }

    public void resize(int width, int height) {
        if (pauseMenuSystem != null) {
            pauseMenuSystem.resize(width, height);
        }
    }
}
