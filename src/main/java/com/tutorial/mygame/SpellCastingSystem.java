/*
 * Runs a timed typing challenge that decides whether a spell is cast: the player must type a
 * sentence taken from sentences.json, or a built-in fallback, within ten seconds. The constructor
 * loads the sentence bank and adds a hidden overlay to the shared stage. startCasting shows the
 * overlay and puts a key processor at the front of the shared input multiplexer. Each key updates
 * the coloured chant, the live stats and the error count, while an actor on the stage drives the
 * countdown. A perfect sentence finishes at once. A mistake, a timeout or a cancel shows an alert
 * for 1.2 seconds and then finishes as a failure. Finishing saves typing statistics and reports
 * the result to the callback.
 */
package com.tutorial.mygame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

public class SpellCastingSystem {
    private Main game;
    private String username;
    private Stage stage;
    private Skin skin;
    /**
     * This multiplexer is shared with the owner; the spell processor is inserted into it while
     * typing and removed afterwards.
     */
    private InputMultiplexer inputMultiplexer;

    // Spell Casting States
    private boolean isCasting = false;
    private Table spellCastingTable;
    private Label spellChantLabel;
    private Label spellStatsLabel;
    private Label spellAlertLabel;

    // Typing tracking
    private String targetSentence = "";
    private StringBuilder currentTyped = new StringBuilder();
    private long spellStartTime;
    /**
     * Recomputed on every label update and read by checkSpellStatus and finalizeCasting.
     */
    private int spellErrors = 0;
    private String activeSpellName = "";
    private float timeRemaining = 10.0f; // 10 seconds in real-time seconds

    private InputAdapter spellInputProcessor;
    private SpellCastCallback callback;

    // Real sentences from JSON
    private String[][] loadedSentences = new String[3][];

    public SpellCastingSystem(Main game, String username, Skin skin, Stage stage, InputMultiplexer inputMultiplexer, SpellCastCallback callback) {
        this.game = game;
        this.username = username;
        this.skin = skin;
        this.stage = stage;
        this.inputMultiplexer = inputMultiplexer;
        this.callback = callback;

        // The sentence bank loads before the UI is built, and the hidden overlay joins the stage
        // at construction.
        loadSentenceBank();
        setupUI();
    }

    /**
     * pendingFinish marks the alert phase between a failure and finalizeCasting. pendingSuccess is
     * only ever set to false, so the delayed path always ends as a failure. resultDisplayTimer
     * counts that phase down in seconds.
     */
    private boolean pendingFinish = false;
    private boolean pendingSuccess = false;
    private float resultDisplayTimer = 0f;

    private void loadSentenceBank() {
        try {
            FileHandle file = Gdx.files.internal("sentences.json");
            if (file.exists()) {
                JsonReader reader = new JsonReader();
                JsonValue root = reader.parse(file);

                for (int i = 1; i <= 3; i++) {
                    String levelKey = "level_" + i;
                    if (root.has(levelKey)) {
                        JsonValue levelArray = root.get(levelKey);
                        loadedSentences[i - 1] = new String[levelArray.size];
                        for (int j = 0; j < levelArray.size; j++) {
                            loadedSentences[i - 1][j] = levelArray.get(j).asString();
                        }
                    }
                }
                Gdx.app.log("SpellCastingSystem", "sentences.json loaded successfully.");
            } else {
                Gdx.app.error("SpellCastingSystem", "sentences.json not found!");
            }
        } catch (Exception e) {
            Gdx.app.error("SpellCastingSystem", "Failed to parse sentences.json", e);
        }
    }

    private String getSentenceForLevel(int level) {
        // Levels outside 1 to 3 also fall back; level 0, for example, is neither 1 nor 2 and gets
        // the third sentence.
        if (level < 1 || level > 3 || loadedSentences[level - 1] == null || loadedSentences[level - 1].length == 0) {
            Gdx.app.log("SpellCastingSystem", "Using fallback sentences for level " + level);
            if (level == 1) return "Focus your mana and strike";
            if (level == 2) return "Ancient spirits gather your might and destroy my enemies";
            return "By the power of the cosmos let the raging fire consume all that stand before me";
        }
        String[] levelSentences = loadedSentences[level - 1];
        int randomIndex = (int) (Math.random() * levelSentences.length);
        return levelSentences[randomIndex];
    }

    private void setupUI() {
        spellCastingTable = new Table();
        spellCastingTable.setFillParent(true);
        spellCastingTable.setVisible(false);

        // Background Pane
        Table inner = new Table(skin);
        if (skin.has("default-pane", Drawable.class)) {
            inner.setBackground("default-pane");
        } else {
            inner.setBackground(skin.newDrawable("white", new Color(0.1f, 0.1f, 0.1f, 0.9f)));
        }

        spellChantLabel = new Label("", skin);
        // The style is copied so that changing its font leaves the skin's default label style
        // alone.
        Label.LabelStyle chantStyle = new Label.LabelStyle(spellChantLabel.getStyle());
        chantStyle.font = skin.getFont("rainyhearts");
        spellChantLabel.setStyle(chantStyle);
        // This sets a flag on the skin's own font object, so colour markup is enabled wherever
        // that font is used.
        spellChantLabel.getStyle().font.getData().markupEnabled = true;
        spellChantLabel.setWrap(true);
        spellChantLabel.setAlignment(Align.center);
        spellChantLabel.setFontScale(2.0f);

        spellStatsLabel = new Label("", skin);
        spellStatsLabel.setAlignment(Align.center);

        spellAlertLabel = new Label("", skin);
        spellAlertLabel.setAlignment(Align.center);
        spellAlertLabel.setFontScale(1.8f);
        spellAlertLabel.setColor(Color.SCARLET); // Stylish red alert coloring
        spellAlertLabel.setVisible(false);

        inner.add(spellChantLabel).width(1200).pad(50).row();
        inner.add(spellStatsLabel).expandX().fillX().pad(20).row();
        inner.add(spellAlertLabel).expandX().fillX().padBottom(24);

        spellCastingTable.bottom().padBottom(130);
        spellCastingTable.add(inner);

        // Timer Actor
        spellCastingTable.addActor(new Actor() {
            @Override
            public void act(float delta) {
                if (!isCasting) return;

                if (pendingFinish) {
                    resultDisplayTimer -= delta;
                    if (resultDisplayTimer <= 0) {
                        // pendingSuccess is false here, so this path always reports a failure.
                        finalizeCasting(pendingSuccess);
                    }
                } else {
                    timeRemaining -= delta;
                    if (timeRemaining <= 0) {
                        // Clamped at zero so the label shows 0.0s before the alert appears.
                        timeRemaining = 0;
                        updateSpellLabel();
                        showFailureAndDelayClose("Time's up!");
                    } else {
                        updateSpellLabel();
                    }
                }
            }
        });

        stage.addActor(spellCastingTable);

        // Input Processor
        spellInputProcessor = new InputAdapter() {
            @Override
            public boolean keyTyped(char character) {
                // Returning false lets the other processors receive keys when no spell is being
                // typed.
                if (!isCasting || pendingFinish) return false;

                if (character == '\b') {
                    if (currentTyped.length() > 0) {
                        currentTyped.deleteCharAt(currentTyped.length() - 1);
                    }
                } else if (currentTyped.length() < targetSentence.length() && !Character.isISOControl(character)) {
                    currentTyped.append(character);
                }

                // The label update must run first, because it recomputes the spellErrors value
                // that the check reads.
                updateSpellLabel();
                checkSpellStatus();
                return true; // Consume the input
            }
        };
    }

    public void startCasting(String spellName, int level) {
        isCasting = true;
        pendingFinish = false;
        pendingSuccess = false;
        resultDisplayTimer = 0f;
        activeSpellName = spellName;
        spellCastingTable.setVisible(true);
        spellAlertLabel.setVisible(false);
        spellAlertLabel.setText("");
        currentTyped.setLength(0);
        spellErrors = 0;
        timeRemaining = 10.0f;

        // Only the upper bound is clamped: level 5 uses level 3, while level 0 falls through to a
        // fallback sentence.
        int sentenceLevel = Math.min(level, 3);
        targetSentence = getSentenceForLevel(sentenceLevel);
        spellStartTime = System.currentTimeMillis();

        updateSpellLabel();

        // Register on index 0
        inputMultiplexer.addProcessor(0, spellInputProcessor);
    }

    private void updateSpellLabel() {
        StringBuilder correctPart = new StringBuilder();
        StringBuilder wrongPart = new StringBuilder();
        StringBuilder untypedPart = new StringBuilder();

        int currentErrors = 0;
        boolean hasError = false;
        for (int i = 0; i < targetSentence.length(); i++) {
            if (i < currentTyped.length()) {
                // A mismatch makes every later character count as an error. With target "fire" and
                // typed "fxr", the green part is "f", the red part is "ir" with 2 errors, and the
                // grey part is "e".
                if (currentTyped.charAt(i) == targetSentence.charAt(i) && !hasError) {
                    correctPart.append(targetSentence.charAt(i));
                } else {
                    hasError = true;
                    // The red part shows the target's characters, not the ones the player typed.
                    wrongPart.append(targetSentence.charAt(i));
                    currentErrors++;
                }
            } else {
                untypedPart.append(targetSentence.charAt(i));
            }
        }
        spellErrors = currentErrors;

        StringBuilder markup = new StringBuilder();
        if (correctPart.length() > 0) markup.append("[GREEN]").append(correctPart).append("[]");
        if (wrongPart.length() > 0) markup.append("[RED]").append(wrongPart).append("[]");
        if (untypedPart.length() > 0) markup.append("[GRAY]").append(untypedPart).append("[]");

        spellChantLabel.setText(markup.toString());

        // Stats
        long elapsed = System.currentTimeMillis() - spellStartTime;
        float mins = elapsed / 60000f;
        int correctChars = currentTyped.length() - currentErrors;
        // WPM counts five correct characters as one word: 25 correct characters in 30 seconds give
        // 5 words / 0.5 min = 10 WPM.
        int wpm = (mins > 0) ? (int) ((correctChars / 5f) / mins) : 0;
        // Truncated to a whole percent; with nothing typed it shows 100.
        int acc = (currentTyped.length() > 0) ? (int) (((float) correctChars / currentTyped.length()) * 100) : 100;

        spellStatsLabel.setText(String.format("Time: %.1fs        %d WPM        %s        %d%% ACC", 
            timeRemaining, wpm, activeSpellName, acc));
    }

    private void checkSpellStatus() {
        // A full-length entry with no errors casts at once; any error sends it through the delayed
        // failure path.
        if (currentTyped.length() == targetSentence.length()) {
            if (spellErrors == 0) {
                // Perfect typed, cast spell!
                finalizeCasting(true);
            } else {
                // Error in typed spell!
                showFailureAndDelayClose("Spell Failed!");
            }
        }
    }

    private void showFailureAndDelayClose(String message) {
        // The guard stops a timeout or a cancel from restarting an alert that is already showing.
        if (pendingFinish) return;
        pendingFinish = true;
        pendingSuccess = false;
        resultDisplayTimer = 1.2f; // Hold for 1.2 seconds to read text
        spellAlertLabel.setText(message);
        spellAlertLabel.setVisible(true);
        
        // Remove processor immediately
        inputMultiplexer.removeProcessor(spellInputProcessor);
    }

    private void finalizeCasting(boolean success) {
        isCasting = false;
        pendingFinish = false;
        spellCastingTable.setVisible(false);
        spellAlertLabel.setVisible(false);
        inputMultiplexer.removeProcessor(spellInputProcessor);

        // Calc metrics for save
        long elapsed = System.currentTimeMillis() - spellStartTime;
        float mins = elapsed / 60000f;
        int correctChars = currentTyped.length() - spellErrors;
        float wpm = (mins > 0) ? ((correctChars / 5f) / mins) : 0;
        float acc = (currentTyped.length() > 0) ? (((float) correctChars / currentTyped.length()) * 100) : 100;
        // Truncated to whole seconds: 9.8 s records 9.
        long timePlayed = elapsed / 1000L;

        // Save statistics
        String baseUsername = this.username.contains("_slot") ? this.username.substring(0, this.username.indexOf("_slot")) : this.username;
        try {
            game.getDataManager().updateStatistics(baseUsername, wpm, acc, spellErrors, timePlayed);
            if (this.username.contains("_slot")) {
                game.getDataManager().updateStatistics(this.username, wpm, acc, spellErrors, timePlayed);
            }
        } catch (Exception e) {
            Gdx.app.error("SpellCastingSystem", "Failed to save statistics", e);
        }

        if (callback != null) {
            callback.onSpellCastComplete(success && spellErrors == 0, activeSpellName);
        }
    }

    public void cancelCasting() {
        if (isCasting) {
            showFailureAndDelayClose("Casting cancelled!");
        }
    }

    public boolean isCasting() {
        return isCasting;
    }

    public void resize(int width, int height) {
        // Scale is relative to 1280x720 and clamped to the range 0.6 to 1.6: 1920x1080 gives 1.5,
        // so the chant uses 4.5, while 640x360 gives 0.5, which is raised to 0.6.
        float scale = Math.min(width / 1280f, height / 720f);
        if (scale < 0.6f) scale = 0.6f;
        if (scale > 1.6f) scale = 1.6f;
        if (spellChantLabel != null) spellChantLabel.setFontScale(3.0f * scale);
        if (spellStatsLabel != null) spellStatsLabel.setFontScale(2.0f * scale);
        if (spellAlertLabel != null) spellAlertLabel.setFontScale(1.8f * scale);
    }

    public interface SpellCastCallback {
        void onSpellCastComplete(boolean success, String spellName);
    }
}
