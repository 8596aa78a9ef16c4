/*
 * Plays the real game screens through the Harness helpers. Each test starts from save states
 * written with DataManager, then checks what the HUD, screens, save files and leaderboard show.
 * play registers a user, writes a save to that user's slot 1 and opens a GameplayScreen on it. The
 * helpers reach private fields through get, type chants key by key into the current input
 * processor, and wake or weaken enemies so that a shot lands at once. All tests share one started
 * game and one DataManager.
 */
package com.tutorial.mygame;

import static com.tutorial.mygame.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.tutorial.mygame.data.DataManager;
import java.util.Arrays;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GameJobsTest {
    static DataManager dm;

    @BeforeAll
    static void startGame() throws Exception {
        start();
        dm = game.getDataManager();
        mouseX = 1200; // aims to the right of the player
    }

    // A player's game loaded from slot 1 holding this save
    static GameplayScreen play(String name, int stage, int hp, int score, String... items) {
        String u = user(name);
        run(() -> {
            dm.registerPlayer(u, "pass");
            dm.updateSaveState(u + "_slot1", stage, hp, new Array<>(items), score);
        });
        // Opened with the slot's name, so the game reads and writes the slot's record, not the
        // account's.
        GameplayScreen g = new GameplayScreen(game, u + "_slot1", "Player");
        open(g);
        return g;
    }

    static DataManager.SaveState save(String username) {
        return on(() -> dm.getOrCreatePlayerData(username).saveState);
    }

    static String inventory(GameplayScreen g) {
        // The inventory as one comma-joined string with empty slots shown as -, the form every
        // inventory assertion compares against.
        return on(() -> g.hud.inventorySystem.getInventoryItems().toString(",").replace("EMPTY", "-"));
    }

    static Label chantLabel() {
        return on(() -> {
            for (Label l : actors(Label.class)) {
                // Takes the first label whose text starts with '['; the chant's text begins with
                // its colour markup.
                if (l.getText().toString().startsWith("[")) return l;
            }
            return fail("no chant shown");
        });
    }

    static String chant() {
        String t = chantLabel().getText().toString();
        // Cuts six characters from the front and two from the end of the label's markup. It is
        // called only before any letter of the chant is typed.
        return t.substring(6, t.length() - 2);
    }

    static void typeChant(String text) {
        run(() -> {
            // Each character goes to keyTyped on whatever processor is current, the same path the
            // game's own typing takes.
            for (char c : text.toCharArray()) Gdx.input.getInputProcessor().keyTyped(c);
        });
    }

    // ENTER, then the chant typed exactly
    static void cast() {
        press(Keys.ENTER);
        typeChant(chant());
    }

    static Enemy enemy(GameplayScreen g, int i) {
        // Killing index 2 is what moves the level on in the tests below.
        return on(() -> ((Enemy[]) get(g, "enemies"))[i]);
    }

    // Opens the enemy's room and puts it awake beside the player (on the render thread)
    static void wake(GameplayScreen g, Enemy e, float dx) {
        float x = get(g, "playerX"), y = get(g, "playerY");
        ((MapManager) get(g, "mapManager")).unlockRoom(e.roomId);
        // unlockRoom opens the room; active is then set by hand for this one enemy.
        e.active = true;
        e.setPosition(x + dx, y);
    }

    // Fires the selected spell at the enemy woken to the right of the player
    static void shoot(GameplayScreen g, Enemy e) {
        run(() -> {
            wake(g, e, 60);
            // dx 60 puts the enemy on the right, where mouseX aims; the 12 frames are rendered
            // with SPACE held.
            render(12, 1 / 60f, Keys.SPACE);
        });
    }

    // Casts a spell and finishes the enemy with it
    static void kill(GameplayScreen g, int i) {
        cast();
        Enemy e = enemy(g, i);
        // At 1 HP any hit kills, whatever the spell's damage.
        run(() -> e.hp = 1);
        shoot(g, e);
    }

    @Test
    void newGameResetsTheSaveAndStartsAtLevelOne() {
        String u = login("new");
        // A save at stage 2 with 40 HP and a Strength potion, all of which New Game must discard.
        run(() -> dm.updateSaveState(u, 2, 40, Array.with("Strength"), 700));
        click("New Game");
        GameplayScreen g = (GameplayScreen) screen();
        shows("100/100 HP");
        shows("60/60 MP");
        shows("Level: 1");
        shows("0000");
        // A new game holds Health, Invincibility and Strength in the first three of twelve slots.
        assertEquals("Health,Invincibility,Strength,-,-,-,-,-,-,-,-,-", inventory(g));
        assertEquals(1, save(u).currentStage);
    }

    @Test
    void wallsAndLockedDoorsBlockUntilEOpensTheRoom() {
        GameplayScreen g = play("walk", 1, 100, 0);
        hold(Keys.W, 60);
        assertEquals(500f, (float) get(g, "playerY"), 1f); // the locked door at 520
        shows("Press 'E' to open");
        hold(Keys.A, 5);
        assertEquals(-20f, (float) get(g, "playerX"), 1f); // the corridor's wall at -40
        hold(Keys.D, 2);
        press(Keys.E);
        run(() -> {
            assertTrue(((MapManager) get(g, "mapManager")).roomUnlocked[1]);
            // Opening room 1 wakes exactly the enemies whose roomId is 1 and leaves every other
            // one asleep.
            for (Enemy e : (Enemy[]) get(g, "enemies")) assertEquals(e.roomId == 1, e.active);
        });
        hold(Keys.W, 10);
        // With the door open, the player moves past the 500 where it stopped before.
        assertTrue((float) get(g, "playerY") > 560f);
    }

    @Test
    void eByAChestInAnOpenRoomPutsItsPotionInTheInventory() {
        GameplayScreen g = play("chest", 1, 100, 0, "Health");
        Treasure t = on(() -> ((Treasure[]) get(g, "treasures"))[0]);
        hold(Keys.W, 40); // up to the bridge
        if (t.getX() != 0) hold(t.getX() < 0 ? Keys.A : Keys.D, 44); // along it to the chest's room
        hold(Keys.W, 10);
        press(Keys.E); // opens its door
        hold(Keys.W, 18); // beside the chest
        press(Keys.E);
        assertTrue(t.isOpened);
        // The chest's item goes into the first free slot, after the Health already held.
        assertEquals("Health," + t.itemName + ",-,-,-,-,-,-,-,-,-,-", inventory(g));
        // Its icon is the texture the game loaded, not one more copy of it
        assertNotNull(on(() -> {
            Group slot = (Group) ((Table) get(g.hud.inventorySystem, "slotTable")).getCells().get(1).getActor();
            Image icon = (Image) ((Table) slot.getChildren().get(1)).getChildren().first();
            return game.getAssetManager().getAssetFileName(((TextureRegionDrawable) icon.getDrawable()).getRegion().getTexture());
        }));
    }

    @Test
    void awakeEnemiesHitFor15ButNotWhileInvincible() {
        GameplayScreen g = play("hit", 1, 100, 0, "Invincibility");
        Enemy e = enemy(g, 0);
        run(() -> {
            // dx 0 puts the enemy on top of the player, so one frame is enough for a hit: 100 - 15
            // = 85.
            wake(g, e, 0);
            render(1, 1 / 60f);
            render(1, 1 / 60f, Keys.TAB); // before the next hit is due
        });
        shows("85/100 HP");
        click("Confirm");
        // Confirm drank the only item, Invincibility, so 90 more frames pass with HP still at 85.
        frames(90, 1 / 60f);
        shows("85/100 HP");
    }

    @Test
    void spellFireballsHitFor50Or80WithStrengthAndAKillScores100() {
        GameplayScreen g = play("fire", 1, 100, 0, "Strength");
        press(Keys.SPACE); // an empty slot fires nothing
        assertEquals(0, on(() -> ((Array<?>) get(g, "fireballs")).size));
        cast();
        assertEquals("Fireball", on(() -> g.hud.getSelectedSpell()));
        Enemy e = enemy(g, 0);
        shoot(g, e);
        // One plain fireball takes 50 off the enemy's 100.
        assertEquals(50, e.hp);
        assertEquals("1", on(() -> g.hud.getSelectedSpell())); // the spell is used up
        int mp = on(() -> g.getCurrentMp());
        // Two casts at 10 MP each leave 40 of 60; the upper bound of 45 allows for MP regained
        // while frames ran.
        assertTrue(mp >= 40 && mp < 45, "MP " + mp);
        cast();
        shoot(g, e);
        assertFalse(e.active);
        // The kill adds 100 to a score of 0.
        shows("0100");

        press(Keys.TAB);
        click("Confirm"); // drinks Strength
        cast();
        Enemy other = enemy(g, 1);
        shoot(g, other);
        // With Strength a fireball does 80, so the second enemy drops from 100 to 20.
        assertEquals(20, other.hp);
        frames(1, 20f);
        // A single 20-second frame refills MP to its cap of 60.
        assertEquals(60, on(() -> g.getCurrentMp()));
    }

    @Test
    void killingTheBossScoresAndOpensTheNextLevelRefilledAndSaved() {
        // Starts at 40 HP and 100 points; the boss kill must refill HP and raise the score to 400.
        GameplayScreen g = play("boss", 1, 40, 100);
        String slot = user("boss") + "_slot1";
        kill(g, 2);
        shows("LEVEL 2");
        shows("Level: 2");
        shows("100/100 HP");
        shows("60/60 MP");
        shows("0400");
        assertEquals(120, enemy(g, 0).hp); // a new, stronger map
        // Rooms on the new map start locked again.
        assertFalse(on(() -> ((MapManager) get(g, "mapManager")).roomUnlocked[3]));
        assertEquals(2, save(slot).currentStage);
        assertEquals(400, save(slot).currentScore);
        // The leaderboard holds the new total as this player's best.
        assertEquals(400, on(() -> {
            for (DataManager.LeaderboardEntry entry : dm.getLeaderboard()) {
                if (entry.username.equals(user("boss"))) return entry.score;
            }
            return -1;
        }));
    }

    @Test
    void castingTheLevelsChantFillsTheHotbarAndRecordsTheTyping() {
        GameplayScreen g = play("cast", 1, 100, 0);
        String u = user("cast");
        press(Keys.ENTER);
        String chant = chant();
        assertEquals(3f, chantLabel().getFontScaleX()); // sized for the 1280x800 window
        // The chant must be one of the level_1 sentences in the bundled sentences.json.
        String[] level1 = new JsonReader().parse(Gdx.files.internal("sentences.json")).get("level_1").asStringArray();
        assertTrue(Arrays.asList(level1).contains(chant), chant);
        typeChant(chant.substring(0, 3));
        // After three correct letters, those letters turn green and the rest of the chant stays
        // gray.
        assertTrue(chantLabel().getText().toString().startsWith("[GREEN]" + chant.substring(0, 3) + "[][GRAY]"));
        typeChant(chant.substring(3));
        assertFalse(on(() -> g.hud.spellCastingSystem.isCasting()));
        assertEquals("Fireball", on(() -> g.hud.getToolbar()[0].getText().toString()));
        // Statistics are recorded under both the account name and the slot's name.
        for (String name : new String[] {u, u + "_slot1"}) {
            DataManager.Statistics stats = on(() -> dm.getOrCreatePlayerData(name).statistics);
            assertEquals(1, stats.castCount);
            assertEquals(100f, stats.accuracyPercentage);
            assertTrue(stats.Wpm > 0);
        }

        press(Keys.ENTER); // a wrong letter fails it
        typeChant("#" + chant().substring(1));
        shows("Spell Failed!");
        assertTrue(chantLabel().getText().toString().contains("[RED]"));
        frames(1, 1.3f);
        press(Keys.ENTER);
        press(Keys.ESCAPE);
        shows("Casting cancelled!");
        frames(1, 1.3f);
        press(Keys.ENTER);
        // One 10.5-second frame is long enough for the cast to run out of time.
        frames(1, 10.5f);
        shows("Time's up!");
        frames(1, 1.3f);
        assertFalse(on(() -> g.hud.spellCastingSystem.isCasting()));
        // Failed, cancelled and timed-out casts add no spell, so slot 2 still shows its number.
        assertEquals("2", on(() -> g.hud.getToolbar()[1].getText().toString()));
        DataManager.Statistics stats = on(() -> dm.getOrCreatePlayerData(u).statistics);
        // One success plus the failure, the cancel and the timeout make four recorded casts.
        assertEquals(4, stats.castCount);
        assertTrue(stats.errorCount > 0 && stats.accuracyPercentage < 100f);

        // Draining all 60 MP makes the next ENTER refuse to start a cast costing 10.
        run(() -> g.consumeMana(60));
        press(Keys.ENTER);
        shows("Not enough MP! Need 10 MP.");
        // Five more casts, with 2.1-second frames between them, fill slots 2 to 6, so all six
        // hotbar slots are taken.
        for (int i = 0; i < 5; i++) {
            frames(1, 2.1f);
            cast();
        }
        frames(1, 2.1f);
        press(Keys.ENTER);
        shows("Hotbar is full!");
        assertFalse(on(() -> g.hud.spellCastingSystem.isCasting()));
    }

    // Drags the item in one inventory slot onto another through the stage's own input
    static void drag(GameplayScreen g, int from, int to) throws InterruptedException {
        Array<Actor> slots = on(() -> {
            Array<Actor> a = new Array<>();
            for (Object cell : ((Table) get(g.hud.inventorySystem, "slotTable")).getCells()) a.add(((com.badlogic.gdx.scenes.scene2d.ui.Cell<?>) cell).getActor());
            return a;
        });
        run(() -> {
            // Presses on the slot's second child, the table that holds the item's icon, and moves
            // 20 pixels to start the drag.
            Vector2 p = onScreen(((Group) slots.get(from)).getChildren().get(1));
            Gdx.input.getInputProcessor().touchDown((int) p.x, (int) p.y, 0, Input.Buttons.LEFT);
            Gdx.input.getInputProcessor().touchDragged((int) p.x + 20, (int) p.y, 0);
        });
        Thread.sleep(300); // a drop counts once the drag has lasted its time
        run(() -> {
            // Drops onto the target slot actor itself.
            Vector2 q = onScreen(slots.get(to));
            Gdx.input.getInputProcessor().touchDragged((int) q.x, (int) q.y, 0);
            Gdx.input.getInputProcessor().touchUp((int) q.x, (int) q.y, 0, Input.Buttons.LEFT);
        });
    }

    @Test
    void inventoryMovesSwapsDragsAndDrinksPotions() throws Exception {
        // Half health, with four potions in slots 0 to 3.
        GameplayScreen g = play("inv", 1, 50, 0, "Health", "Invincibility", "Strength", "Health");
        press(Keys.TAB);
        assertTrue(on(() -> g.hud.inventorySystem.isVisible()));
        shows("INVENTORY");
        press(Keys.D);
        press(Keys.ENTER); // grabs slot 2
        press(Keys.A);
        press(Keys.ENTER); // swaps it with slot 1
        assertEquals("Invincibility,Health,Strength,Health,-,-,-,-,-,-,-,-", inventory(g));
        drag(g, 2, 5);
        // Strength moved from index 2 to index 5, leaving index 2 empty.
        assertEquals("Invincibility,Health,-,Health,-,Strength,-,-,-,-,-,-", inventory(g));

        press(Keys.D);
        click("Confirm");
        // Health adds 30, taking 50 to 80, and drinking closes the inventory.
        shows("80/100 HP");
        assertFalse(on(() -> g.hud.inventorySystem.isVisible()));
        press(Keys.TAB);
        press(Keys.D);
        // The cursor kept index 1, so two presses of D reach the second Health at index 3.
        press(Keys.D);
        click("Confirm");
        shows("100/100 HP"); // 110 capped
        press(Keys.TAB);
        // Three presses of A go back to index 0, where drinking Invincibility adds one cooldown
        // icon.
        for (int i = 0; i < 3; i++) press(Keys.A);
        click("Confirm");
        assertEquals(1, on(() -> actors(CooldownIcon.class).size));
        assertEquals("-,-,-,-,-,Strength,-,-,-,-,-,-", inventory(g));

        press(Keys.TAB);
        // ESC while the inventory is open closes it without pausing the game.
        press(Keys.ESCAPE);
        assertFalse(on(() -> g.hud.inventorySystem.isVisible() || g.isPaused()));
        press(Keys.TAB);
        click("Cancel");
        assertFalse(on(() -> g.hud.inventorySystem.isVisible()));
    }

    @Test
    void level3CountsDownFromACheckpointThatTheTimeoutRestores() {
        // A stage 2 save with 500 points. Killing index 2 enters level 3 at 800, which becomes the
        // checkpoint score.
        GameplayScreen g = play("endless", 2, 100, 500, "Health");
        String slot = user("endless") + "_slot1";
        kill(g, 2);
        shows("TIME: 60");
        shows("Level: Endless Mode");
        shows("ENDLESS");
        // Level 3 starts with an empty inventory even though Health was held.
        assertEquals("-,-,-,-,-,-,-,-,-,-,-,-", inventory(g));
        assertEquals(800, save(slot).snapshotScore);

        // A Health added after the checkpoint must be gone again after the timeout.
        run(() -> g.hud.inventorySystem.addItem("Health"));
        kill(g, 0);
        shows("0900");
        // One 61-second frame uses up the 60-second clock.
        frames(1, 61f);
        shows("MISSION FAILED");
        shows("Final Score: 800\nLevel Reached: 3");
        // The save goes back to the checkpoint's 800, not the 900 reached.
        assertEquals(800, save(slot).currentScore);
        assertEquals(3, save(slot).currentStage);
        assertFalse(save(slot).inventory.contains("Health", false));

        // A stage 4 save shows 53 seconds after one frame, so the starting time depends on the
        // stage.
        play("endless4", 4, 100, 0);
        frames(1, 1 / 60f);
        shows("TIME: 53");
    }

    @Test
    void hpReachingZeroEndsTheGameSavedWithAWayBackToPlayerHome() {
        // 10 HP against one 15-point hit ends the game at -5, and that negative value is saved as
        // is.
        GameplayScreen g = play("over", 1, 10, 200);
        Enemy e = enemy(g, 0);
        run(() -> {
            wake(g, e, 0);
            render(1, 1 / 60f);
        });
        shows("MISSION FAILED");
        shows("Final Score: 200\nLevel Reached: 1");
        assertEquals(-5, save(user("over") + "_slot1").currentHealth);
        click("Return to Menu");
        assertInstanceOf(PlayerHomeScreen.class, screen());
        shows("Welcome, " + user("over"));
    }

    @Test
    void pauseResumesShowsTheTutorialAndSavesToASlot() {
        String u = login("pause");
        click("New Game");
        GameplayScreen g = (GameplayScreen) screen();
        press(Keys.ESCAPE);
        assertTrue(g.pauseMenu.isPaused);
        shows("PAUSED");
        click("RESUME");
        assertFalse(on(() -> g.isPaused()));
        hold(Keys.W, 5);

        press(Keys.ESCAPE);
        click("HOW TO PLAY");
        assertInstanceOf(TutorialScreen.class, screen());
        shows("ENTER - Cast a spell by typing its chant");
        click("Back");
        assertSame(g, screen());
        // Back returns the same GameplayScreen, with the player where the W presses left it.
        assertEquals(50f, (float) get(g, "playerY"), 1f);
        cast(); // typing reaches the game again
        assertEquals("Fireball", on(() -> g.hud.getSelectedSpell()));

        press(Keys.ESCAPE);
        click("SAVE AND QUIT");
        // The saved slot's inventory includes the cast spell under the SPELL: prefix.
        click("Overwrite Slot 2");
        assertInstanceOf(PlayerHomeScreen.class, screen());
        assertTrue(save(u + "_slot2").inventory.contains("SPELL:Fireball", false));
        click("Load Game");
        // Once the slot is saved, its button loses the EMPTY prefix and is enabled.
        assertFalse(button("Save Slot\n2").isDisabled());
        click("Back");
        click("New Game");
        press(Keys.ESCAPE);
        click("QUIT");
        assertInstanceOf(PlayerHomeScreen.class, screen());
    }

    @Test
    void loadGameOpensASavedSlotAndLeavesEmptyOnesDisabled() {
        String u = login("load");
        // A slot 3 save that mixes a potion, an EMPTY slot and a spell entry.
        run(() -> dm.updateSaveState(u + "_slot3", 2, 55, Array.with("Strength", "EMPTY", "SPELL:Fireball"), 400));
        click("Load Game");
        assertInstanceOf(LoadGameScreen.class, screen());
        assertTrue(button("EMPTY\nSave Slot\n1").isDisabled());
        click("EMPTY\nSave Slot\n1");
        assertInstanceOf(LoadGameScreen.class, screen());
        click("Back");
        assertInstanceOf(PlayerHomeScreen.class, screen());
        click("Load Game");
        click("Save Slot\n3");
        GameplayScreen g = (GameplayScreen) screen();
        shows("55/100 HP");
        shows("Level: 2");
        shows("0400");
        assertEquals("Strength,-,-,-,-,-,-,-,-,-,-,-", inventory(g));
        // The SPELL: entry is loaded into the spell list, not into an inventory slot.
        assertEquals("Fireball", on(() -> g.hud.getSpells().toString(",")));
        // Opened directly to reach its Logout button.
        open(new LoadGameScreen(game, u, "Player"));
        click("Logout");
        assertInstanceOf(LoginScreen.class, screen());
    }
}
