package com.tutorial.mygame;

import static com.tutorial.mygame.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MenuJobsTest {
    @BeforeAll
    static void startGame() throws Exception {
        start();
    }

    @Test
    void startOpensTheMainMenuWithEveryAsset() {
        open(new MainMenuScreen(game));
        run(() -> {
            assertEquals(1280, Gdx.graphics.getWidth());
            assertEquals(800, Gdx.graphics.getHeight());
            AssetManager am = game.getAssetManager();
            assertEquals(0, am.getQueuedAssets());
            assertTrue(am.isLoaded("ui/SpellBattleSkin.json") && am.isLoaded("sprites/door.png"));
            Table background = (Table) stage().getActors().first();
            assertSame(am.get("bg.png", Texture.class), ((TextureRegionDrawable) background.getBackground()).getRegion().getTexture());
            assertSame(am.get("title.png", Texture.class), ((TextureRegionDrawable) actors(Image.class).first().getDrawable()).getRegion().getTexture());
        });
        click("Login");
        assertInstanceOf(LoginScreen.class, screen());
        click("Back");
        assertInstanceOf(MainMenuScreen.class, screen());
        click("Leaderboard");
        assertInstanceOf(LeaderboardScreen.class, screen());
        click("BACK");
        assertInstanceOf(MainMenuScreen.class, screen());
    }
}
