/*
 * Unit tests for the gameplay rules: mana regeneration, when a fireball may fire, the level-3
 * countdown, what advancing a level resets, cooldown icon maths, map collisions and entity
 * movement. Most call pure functions directly. The entity test starts the game through Harness
 * only to get a texture from its AssetManager, and builds the entity on the render thread.
 */
package com.tutorial.mygame;

import static org.junit.jupiter.api.Assertions.*;

import com.badlogic.gdx.graphics.Texture;
import org.junit.jupiter.api.Test;

class RulesTest {
    @Test
    void manaRegeneratesAt5PerSecondUpTo60() {
        // 10 + 5·1 = 15; 58 + 5 is capped at 60; 70 with no time passing also comes back as 60.
        assertEquals(15f, GameplayRules.regenMana(10f, 1f));
        assertEquals(60f, GameplayRules.regenMana(58f, 1f));
        assertEquals(60f, GameplayRules.regenMana(70f, 0f));
    }

    @Test
    void aFireballNeedsASpellTenManaAndNoCooldown() {
        // Exactly 10 mana is enough. A spell name other than "Fireball", a null name, 9 mana or
        // any remaining cooldown blocks the shot.
        assertTrue(GameplayRules.canShootFireball("Fireball", 10, 0f));
        assertFalse(GameplayRules.canShootFireball("3", 60, 0f));
        assertFalse(GameplayRules.canShootFireball(null, 60, 0f));
        assertFalse(GameplayRules.canShootFireball("Fireball", 9, 0f));
        assertFalse(GameplayRules.canShootFireball("Fireball", 60, 0.1f));
    }

    @Test
    void theLevel3TimerCountsDownToGameOverOnlyWhileActive() {
        // An inactive timer keeps its value even across 10 seconds.
        GameplayRules.TimerTickResult idle = GameplayRules.tickLevel3Timer(false, 5f, 10f);
        assertEquals(5f, idle.level3Timer);
        assertFalse(idle.shouldShowGameOver);
        GameplayRules.TimerTickResult running = GameplayRules.tickLevel3Timer(true, 5f, 1f);
        assertEquals(4f, running.level3Timer);
        assertFalse(running.shouldShowGameOver);
        // 1 − 2 clamps to 0 and signals game over.
        GameplayRules.TimerTickResult over = GameplayRules.tickLevel3Timer(true, 1f, 2f);
        assertEquals(0f, over.level3Timer);
        assertTrue(over.shouldShowGameOver);
    }

    @Test
    void advancingSetsTheCountdownTheCheckpointAndRefills() {
        // Going from level 1 to 2 refills health to 100 and mana to 60, with no timer and no
        // inventory clear.
        GameplayRules.AdvanceLevelResult second = GameplayRules.advanceLevelPureState(1, 100);
        assertEquals(2, second.newLevel);
        assertFalse(second.timerActive || second.shouldClearInventory);
        assertEquals(100, second.newPlayerHealth);
        assertEquals(60, second.newCurrentMp);
        // Entering level 3 starts a 60-second timer, clears the inventory and keeps 700 as the
        // checkpoint score.
        GameplayRules.AdvanceLevelResult third = GameplayRules.advanceLevelPureState(2, 700);
        assertTrue(third.timerActive && third.shouldClearInventory);
        assertEquals(60f, third.level3Timer);
        assertEquals(700, third.snapshotScore);
        // The limit after level 3 is 53 seconds; after level 10 it is 30, and the inventory is not
        // cleared.
        assertEquals(53f, GameplayRules.advanceLevelPureState(3, 0).currentLevel3TimeLimit);
        GameplayRules.AdvanceLevelResult late = GameplayRules.advanceLevelPureState(10, 0);
        assertEquals(30f, late.currentLevel3TimeLimit);
        assertFalse(late.shouldClearInventory);
    }

    @Test
    void cooldownIconsResolveTheirTypeAndShadowTheElapsedPart() {
        // Only "INV" and "STR" stay as given. Null or any other name becomes "STR".
        assertEquals("INV", CooldownIconRules.resolveIconType("INV"));
        assertEquals("STR", CooldownIconRules.resolveIconType("STR"));
        assertEquals("STR", CooldownIconRules.resolveIconType(null));
        assertEquals("STR", CooldownIconRules.resolveIconType("HP"));
        // 67.5 of 90 still remaining is 0.25 elapsed. A zero total counts as fully elapsed, and
        // results are clamped to the 0–1 range.
        assertEquals(0.25f, CooldownIconRules.elapsedPercent(67.5f, 90f));
        assertEquals(1f, CooldownIconRules.elapsedPercent(5f, 0f));
        assertEquals(0f, CooldownIconRules.elapsedPercent(120f, 90f));
        assertEquals(1f, CooldownIconRules.elapsedPercent(-10f, 90f));
        // Half of 90 gives half of the 60-unit height.
        assertEquals(30f, CooldownIconRules.shadowHeight(45f, 90f, 60f));
    }

    @Test
    void theMapBlocksWallsAndLockedDoorsUntilTheRoomIsUnlocked() {
        // The hall is around the origin with a wall near x = −150, and a locked door near y = 500
        // leads to a room near y = 680. Door 1 is found both at the door and at the room's far
        // side near y = 830.
        MapManager map = new MapManager();
        assertTrue(map.canMoveTo(-12, -12, 24, 24)); // the hall
        assertFalse(map.canMoveTo(-150, 0, 24, 24)); // its wall
        assertFalse(map.canMoveTo(-12, 500, 24, 24)); // the locked door
        assertFalse(map.canMoveTo(-12, 680, 24, 24)); // the locked room
        assertEquals(-1, map.getNearbyDoor(0, 0));
        assertEquals(1, map.getNearbyDoor(0, 500));
        assertEquals(1, map.getNearbyDoor(0, 830)); // its way out
        // After rooms 1 and 7 are unlocked, the door and the room are passable and no locked door
        // is reported there.
        map.unlockRoom(1);
        map.unlockRoom(7);
        assertTrue(map.canMoveTo(-12, 500, 24, 24));
        assertTrue(map.canMoveTo(-12, 680, 24, 24));
        assertEquals(-1, map.getNearbyDoor(0, 500));
    }

    @Test
    void entitiesSlideAlongWallsButMoveStraightOnlyWhenFree() throws Exception {
        // A texture needs the running game's GL context, so the entity is built on the render
        // thread.
        Harness.start();
        MapManager map = new MapManager();
        GameEntity e = Harness.on(() -> new GameEntity(Harness.game.getAssetManager().get("sprites/door.png", Texture.class), 50, 80, 24, 24));
        assertFalse(e.tryMoveStraight(10, 20, map)); // its top would cross the hall's wall
        assertEquals(50f, e.getX());
        // The slide keeps the free x step (50 → 60) and drops the blocked y step, so y stays at
        // 80.
        assertTrue(e.tryMoveSlide(10, 20, map));
        assertEquals(60f, e.getX());
        assertEquals(80f, e.getY());
        assertTrue(e.tryMoveStraight(0, -20, map));
        // A slide fails when neither axis of the step is free.
        assertFalse(e.tryMoveSlide(100, 100, map));
    }
}
