/*
 * Sets up a libGDX game: create builds and initializes a DataManager, queues the skin and all
 * textures on an AssetManager, blocks until they load, then opens the main menu with this
 * instance. Screens reach shared data and loaded assets through the two getters, so both managers
 * must exist before any screen is set.
 */
package com.tutorial.mygame;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.tutorial.mygame.data.DataManager;

public class Main extends Game {
    private DataManager dataManager;
    private AssetManager assetManager;

    @Override
    public void create() {
        dataManager = new DataManager();
        dataManager.initialize();

        // Initialize and load all assets
        assetManager = new AssetManager();
        queueAssets();
        // Loading finishes before the menu screen is built, so screens can fetch queued assets
        // without checking whether they are loaded.
        assetManager.finishLoading(); // Blocking load

        setScreen(new MainMenuScreen(this));
    }

    /**
     * Calls here only queue paths; nothing is read from disk until finishLoading runs.
     */
    private void queueAssets() {
        // Skin
        assetManager.load("ui/SpellBattleSkin.json", Skin.class);
        
        // Core
        assetManager.load("bg.png", Texture.class);
        assetManager.load("title.png", Texture.class);
        
        // Characters & Mobs
        assetManager.load("sprites/player_up.png", Texture.class);
        assetManager.load("sprites/player_down.png", Texture.class);
        assetManager.load("sprites/player_left.png", Texture.class);
        assetManager.load("sprites/player_right.png", Texture.class);
        assetManager.load("sprites/enemy_down.png", Texture.class);
        assetManager.load("sprites/boss_down.png", Texture.class);
        
        // Items & Projectiles
        assetManager.load("sprites/health_potion.png", Texture.class);
        assetManager.load("sprites/strength_potion.png", Texture.class);
        assetManager.load("sprites/invincible_potion.png", Texture.class);
        assetManager.load("sprites/fireball.png", Texture.class);
        assetManager.load("sprites/fireballs.png", Texture.class);
        
        // Maps / Environment
        assetManager.load("sprites/bg.png", Texture.class);
        assetManager.load("sprites/start_room.png", Texture.class);
        assetManager.load("sprites/floor.png", Texture.class);
        assetManager.load("sprites/enemy_room.png", Texture.class);
        assetManager.load("sprites/boss_room.png", Texture.class);
        assetManager.load("sprites/door.png", Texture.class);
    }

    public DataManager getDataManager() { return dataManager; }
    public AssetManager getAssetManager() { return assetManager; }

    @Override
    public void render() {
        // Without this call the active screen never receives render(delta).
        super.render();
    }

    @Override
    public void dispose() {
        // This frees every texture and the skin, so no screen may use them afterwards.
        assetManager.dispose();
        super.dispose();
    }
}
