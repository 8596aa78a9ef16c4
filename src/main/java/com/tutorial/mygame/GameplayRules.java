/*
 * Side-effect-free rules for mana regeneration, fireball eligibility, the level 3 countdown and
 * level advancement. The two rules that change state take the current values and return result
 * objects holding the new values. The caller then copies those values back into its own game
 * state.
 */
package com.tutorial.mygame;

/**
 * Pure gameplay rules.
 */
public final class GameplayRules {

    private GameplayRules() {
    }

    // Regenerates mana at 5 per second, capped at 60.
    public static float regenMana(float currentFloatMp, float delta) {
        // Any value at or above the cap, including one already over it, comes back as exactly 60.
        if (currentFloatMp >= 60f)
            return 60f;
        float newMp = currentFloatMp + 5.0f * delta;
        // For example, 58 mana with delta 0.5 gives 60.5, which is clamped to 60.
        return Math.min(60.0f, newMp);
    }

    // A fireball needs a non-numeric spell selection, at least 10 mana and no cooldown left.
    public static boolean canShootFireball(String selectedSpell, int currentMp, float shootCooldown) {
        // A selection made only of digits, such as "2", is refused, and so is a null one.
        return selectedSpell != null && !selectedSpell.matches("\\d+")
                && currentMp >= 10
                && shootCooldown <= 0f;
    }

    // Counts the level 3 timer down; reaching zero means game over.
    public static TimerTickResult tickLevel3Timer(boolean timerActive, float level3Timer, float delta) {
        TimerTickResult result = new TimerTickResult();
        if (!timerActive) {
            result.level3Timer = level3Timer;
            result.shouldShowGameOver = false;
            return result;
        }

        result.level3Timer = level3Timer - delta;
        // With 0.5 seconds left and delta 0.8, the timer would reach -0.3; it is pinned to 0 and
        // game over is flagged.
        if (result.level3Timer <= 0) {
            result.level3Timer = 0f;
            result.shouldShowGameOver = true;
        } else {
            result.shouldShowGameOver = false;
        }
        return result;
    }

    public static class TimerTickResult {
        public float level3Timer;
        public boolean shouldShowGameOver;
    }

    // Level 3 starts a 60s timer; each later level shortens it by 7s, down to 30s.
    public static AdvanceLevelResult advanceLevelPureState(int currentLevel, int currentScore) {
        AdvanceLevelResult result = new AdvanceLevelResult();
        result.newLevel = currentLevel + 1;

        if (result.newLevel == 3) {
            result.currentLevel3TimeLimit = 60f;
            result.level3Timer = 60f;
            result.timerActive = true;
            // The score is captured only on first entering level 3; every other level reports 0.
            result.snapshotScore = currentScore;
            result.shouldClearInventory = true;
        } else if (result.newLevel > 3) {
            int numRestarts = result.newLevel - 3;
            // Level 5 gives 60 - 14 = 46 seconds. From level 8 on, the result (60 - 35 = 25 at
            // level 8) is raised to the 30-second floor.
            result.currentLevel3TimeLimit = Math.max(30f, 60f - (7f * numRestarts));
            result.level3Timer = result.currentLevel3TimeLimit;
            result.timerActive = true;
            result.snapshotScore = 0;
            result.shouldClearInventory = false;
        } else {
            result.currentLevel3TimeLimit = 60f;
            result.level3Timer = 60f;
            result.timerActive = false;
            result.snapshotScore = 0;
            result.shouldClearInventory = false;
        }

        // Every advance refills mana to 60 and health to 100, whatever the level.
        result.newFloatMp = 60f;
        result.newCurrentMp = 60;
        result.newPlayerHealth = 100;

        return result;
    }

    public static class AdvanceLevelResult {
        public int newLevel;
        public float currentLevel3TimeLimit;
        public float level3Timer;
        public boolean timerActive;
        public int snapshotScore;
        public boolean shouldClearInventory;
        public float newFloatMp;
        public int newCurrentMp;
        public int newPlayerHealth;
    }
}
