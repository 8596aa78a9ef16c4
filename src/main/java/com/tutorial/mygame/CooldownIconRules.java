package com.tutorial.mygame;

public final class CooldownIconRules {
    private CooldownIconRules() {
    }

    /**
     * Maps a name to an icon type:
     * valid names: "INV", "STR"
     * unknown/null defaults to STR.
     */
    public static String resolveIconType(String name) {
        if ("INV".equals(name)) {
            return "INV";
        }

        if ("STR".equals(name)) {
            return "STR";
        }

        return "STR";
    }

    /**
     * +-------------------+-------------------+
     * | maxTime <= 0f     | 1f                |
     * | maxTime > 0f      | 1f - current/max  |
     * +-------------------+-------------------+
     * The result is clamped to [0, 1].
     */
    public static float elapsedPercent(float currentTime, float maxTime) {
        if (maxTime <= 0f) {
            return 1f;
        }

        float ratio = currentTime / maxTime;
        float elapsed = 1f - ratio;

        if (elapsed < 0f) {
            return 0f;
        }

        if (elapsed > 1f) {
            return 1f;
        }

        return elapsed;
    }

    public static float shadowHeight(float currentTime, float maxTime, float totalHeight) {
        return totalHeight * elapsedPercent(currentTime, maxTime);
    }
}
