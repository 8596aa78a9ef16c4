/*
 * Builds and drives the in-game heads-up display on a scene2d Stage: HP, MP, level and score
 * labels, a six-slot spell hotbar, buff countdown icons, a hint, timed alerts and a fading level
 * banner. The constructor lays out the widgets with loadUI, then creates InventorySystem and
 * SpellCastingSystem with callbacks that apply potion effects and write newly cast spells into the
 * hotbar. A hotbar slot counts as empty while its text is all digits, normally its own 1-based
 * number, and any other text is taken as a spell name. render is meant to run each frame: it ticks
 * the alert, banner and buff timers and reads Enter, Tab and the number keys, ignoring them while
 * paused, after game over or victory, or during a cast.
 */
package com.tutorial.mygame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Scaling;

public class HUD {
    private final Main game;
    private final String username;
    private final Skin skin;
    private final Stage stage;

    private final Player player;

    private final InputMultiplexer inputMultiplexer;
    /**
     * Queried for pause, game-over and victory state and current MP, and told to consume mana and
     * start timed potion effects.
     */
    private final GameplayScreen screen;

    // UI Labels
    private Label hpLabel;
    private Label mpLabel;
    private Label levelLabel;
    private Label scoreLabel;
    private Label bestScoreLabel;
    private Label hintLabel;
    private Label levelAnnounceLabel;
    private Label hotbarAlertLabel;

    // UI State
    private float levelAnnounceTimer = 0;
    /**
     * Seconds left before the hotbar alert hides; 0 means no alert is showing.
     */
    private float hotbarAlertTimer = 0;
    /**
     * Six hotbar slots whose text is either the slot number (empty) or a spell name; toolbarIcons
     * holds the fireball image overlaid on the slot with the same index.
     */
    private TextButton[] toolbar = new TextButton[6];
    private Image[] toolbarIcons = new Image[6];
    private Texture fireballTexture;

    private ShapeRenderer shapeRenderer;

    // Buff/Debuff Icons
    private Table buffTable;
    /**
     * Buff icons still counting down; render subtracts frame time from each and drops it once it
     * reaches zero.
     */
    private Array<CooldownIcon> activeBuffs = new Array<>();

    // Subsystems
    public SpellCastingSystem spellCastingSystem;
    public InventorySystem inventorySystem;

    /**
     * 0-based index into toolbar, set by slot clicks and number keys and read when casting or
     * consuming a spell.
     */
    private int selectedToolbarIndex = 0;

    public HUD(Main game, String username, Skin skin, Stage stage, Player player, InputMultiplexer inputMultiplexer,
               Array<String> loadedInventory, Array<String> loadedSpells, int bestScore, GameplayScreen screen) {
        this.game = game;
        this.username = username;
        this.skin = skin;
        this.stage = stage;
        this.player = player;
        this.inputMultiplexer = inputMultiplexer;
        this.screen = screen;
        this.shapeRenderer = new ShapeRenderer();

        // Runs first so the toolbar and labels exist before any callback or the final
        // updateToolbarSelection touches them.
        loadUI(loadedSpells, bestScore);

        this.inventorySystem = new InventorySystem(game.getAssetManager(), skin, stage, inputMultiplexer, loadedInventory, new InventorySystem.InventoryCallback() {
            @Override
            public void onPotionConsumed(String potionName) {
                // Health restores 30 HP capped at the player's total: at 85 of 100 the result is
                // min(115, 100) = 100. Any potion name not matched below has no effect.
                if (potionName.equals("Health")) {
                    player.setHealth(Math.min(player.getHealth() + 30, player.getTotalHealth()));
                    screen.forceUpdateResources();
                } else if (potionName.equals("Invincibility")) {
                    // Invincibility and Strength each show a 90-second buff icon and start the
                    // matching 90-second effect on the screen.
                    addBuffIcon("INV", 90f, Color.LIGHT_GRAY);
                    screen.activateInvincibility(90f);
                } else if (potionName.equals("Strength")) {
                    addBuffIcon("STR", 90f, Color.ORANGE);
                    screen.activateStrength(90f);
                }
            }
            @Override
            public void onInventoryToggled(boolean isVisible) {
                // Closing the inventory returns input to the gameplay multiplexer only when no
                // pause, game-over or victory state owns it; opening does nothing here.
                if (!isVisible && !screen.isPaused() && !screen.isGameOver() && !screen.isVictory()) {
                    Gdx.input.setInputProcessor(inputMultiplexer);
                    stage.unfocusAll();
                }
            }
            @Override
            public void onInventoryUpdated() {
                updateToolbarSelection();
            }
        });

        this.spellCastingSystem = new SpellCastingSystem(game, username, skin, stage, inputMultiplexer, new SpellCastingSystem.SpellCastCallback() {
            @Override
            public void onSpellCastComplete(boolean success, String spellName) {
                // The 10 MP cost is charged whether or not the cast succeeded.
                screen.consumeMana(10);
                if (success) {
                    boolean added = false;
                    // A successful spell takes the first slot whose text starts with "Spell" or
                    // still equals its own number (slot 0 shows "1"); if none qualifies, an alert
                    // says the hotbar is full.
                    for (int i = 0; i < toolbar.length; i++) {
                        String currentText = toolbar[i].getText().toString();
                        if (currentText.startsWith("Spell") || currentText.equals(String.valueOf(i + 1))) {
                            toolbar[i].setText(spellName);
                            added = true;
                            break;
                        }
                    }
                    if (!added) showHotbarAlert("Maximum number of spells you can hold has been reached!");
                }
                updateToolbarSelection();
            }
        });

        // Applies the initial highlight and icon state once both subsystems exist.
        updateToolbarSelection();
    }

    private void loadUI(Array<String> loadedSpells, int bestScore) {
        // AssetManager.get requires this texture to be loaded already; it is shared by all six
        // slot icons.
        fireballTexture = game.getAssetManager().get("sprites/fireball.png", Texture.class);

        // Left Stats (HP, MP and Level)
        Table topLeftTable = new Table();
        // Each table fills the stage and anchors its content to one edge or corner, with pad(20)
        // as the margin.
        topLeftTable.setFillParent(true);
        topLeftTable.top().left().pad(20);

        hpLabel = new Label("", skin);
        hpLabel.setFontScale(2.5f);

        mpLabel = new Label("", skin);
        mpLabel.setFontScale(1.8f);

        levelLabel = new Label("", skin);
        levelLabel.setFontScale(1.5f);
        levelLabel.setColor(Color.YELLOW);

        scoreLabel = new Label("", skin);
        scoreLabel.setFontScale(3.0f);

        // Top-left status
        topLeftTable.add(hpLabel).left().row();
        topLeftTable.add(mpLabel).left().row();
        topLeftTable.add(levelLabel).left().padTop(10);

        // Right Stats (Score and Best Score)
        Table topRightTable = new Table();
        topRightTable.setFillParent(true);
        topRightTable.top().right().pad(20);

        // The best score is fixed at construction; updateResourceLabels never changes it.
        bestScoreLabel = new Label("BEST\n" + bestScore, skin);
        bestScoreLabel.setFontScale(1.2f);
        bestScoreLabel.setAlignment(Align.right);

        topRightTable.add(scoreLabel).right().row();
        topRightTable.add(bestScoreLabel).right().padTop(5);

        // Hotbar (Bottom Left)
        Table hotbarTable = new Table();
        hotbarTable.setFillParent(true);
        hotbarTable.bottom().left().pad(20);
        for (int i = 0; i < toolbar.length; i++) {
            final int slotIndex = i;
            // A slot defaults to its 1-based number and takes the saved spell at the same index
            // when one exists; saved spells past the sixth are ignored.
            String defaultSpellText = String.valueOf(i + 1);
            if (loadedSpells != null && i < loadedSpells.size) {
                defaultSpellText = loadedSpells.get(i);
            }

            toolbar[i] = new TextButton(defaultSpellText, skin);
            // Wrapping lets longer spell names fit inside the 60-pixel-wide button.
            toolbar[i].getLabel().setWrap(true);
            toolbar[i].getLabel().setAlignment(Align.center);
            toolbar[i].getLabel().setFontScale(0.9f);

            toolbar[i].addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Clicks are ignored after game over or victory, but unlike the number keys
                    // they still work while paused.
                    if (!screen.isGameOver() && !screen.isVictory()) {
                        selectedToolbarIndex = slotIndex;
                        updateToolbarSelection();
                    }
                }
            });

            // Each slot gets its own hidden fireball image as a child; it is not touchable so
            // clicks reach the button underneath.
            Image fireballIcon = new Image(fireballTexture);
            fireballIcon.setScaling(Scaling.fit);
            fireballIcon.setTouchable(Touchable.disabled);
            fireballIcon.setVisible(false);
            toolbarIcons[i] = fireballIcon;
            toolbar[i].addActor(fireballIcon);

            // Hotbar slots are 60x60
            hotbarTable.add(toolbar[i]).width(60).height(60).padRight(10);
        }

        // Initialize Buff/Debuff Container (Bottom Right)
        buffTable = new Table();
        // Starts empty; addBuffIcon stacks icons here one per row.
        buffTable.setFillParent(true);
        buffTable.bottom().right().pad(20);

        // UI Hints
        Table hintTable = new Table();
        hintTable.setFillParent(true);
        // padBottom(150) lifts the hint above the hotbar; its text is fixed and showHint only
        // toggles visibility.
        hintTable.bottom().padBottom(150);
        hintLabel = new Label("Press 'E' to open", skin);
        hintLabel.setFontScale(2.0f);
        hintLabel.setColor(Color.CYAN);
        hintLabel.setVisible(false);
        hintTable.add(hintLabel);

        Table hotbarAlertTable = new Table();
        hotbarAlertTable.setFillParent(true);
        // padBottom(95) places the alert just above the hotbar row, which occupies 20 to 80 pixels
        // from the bottom.
        hotbarAlertTable.bottom().left().padLeft(20).padBottom(95);
        hotbarAlertLabel = new Label("", skin);
        hotbarAlertLabel.setFontScale(1.5f);
        hotbarAlertLabel.setColor(Color.SALMON);
        hotbarAlertLabel.setVisible(false);
        hotbarAlertTable.add(hotbarAlertLabel).left();

        Table announceTable = new Table();
        announceTable.setFillParent(true);
        announceTable.center();
        // Not touchable, so the large centred banner never blocks clicks on widgets beneath it.
        announceTable.setTouchable(Touchable.disabled);
        levelAnnounceLabel = new Label("", skin);
        levelAnnounceLabel.setFontScale(6.0f);
        levelAnnounceLabel.setAlignment(Align.center);
        // Alpha starts at 0, keeping the banner invisible until showLevelAnnouncement starts its
        // timer.
        levelAnnounceLabel.setColor(Color.GOLD.r, Color.GOLD.g, Color.GOLD.b, 0);
        announceTable.add(levelAnnounceLabel);

        // Add structures to stage
        stage.addActor(topLeftTable);
        stage.addActor(topRightTable);
        stage.addActor(hotbarTable);
        stage.addActor(buffTable);
        stage.addActor(hintTable);
        stage.addActor(hotbarAlertTable);
        stage.addActor(announceTable);
    }

    /**
     * Fireball slots hide their text and show the 34-pixel icon centred from the button's current
     * size: in a 60x60 slot, (60 - 34) / 2 = 13 on each axis. Other slots show their text and hide
     * the icon.
     */
    private void refreshToolbarIcons() {
        for (int i = 0; i < toolbar.length; i++) {
            if (toolbar[i] != null) {
                String text = toolbar[i].getText().toString();
                boolean isEmptySlot = text.matches("\\d+");
                boolean isFireball = text.equalsIgnoreCase("Fireball");

                toolbar[i].getLabel().setVisible(!isFireball);

                if (toolbarIcons[i] != null) {
                    float iconSize = 34f;
                    float x = (toolbar[i].getWidth() - iconSize) / 2f;
                    float y = (toolbar[i].getHeight() - iconSize) / 2f;

                    toolbarIcons[i].setSize(iconSize, iconSize);
                    toolbarIcons[i].setPosition(x, y);
                    toolbarIcons[i].setVisible(isFireball && !isEmptySlot);
                }
            }
        }
    }

    /**
     * Used by render to refuse a cast when no slot holds a digit-only label.
     */
    private boolean hasEmptyHotbarSlot() {
        for (TextButton button : toolbar) {
            String text = button.getText().toString();
            if (text.matches("\\d+")) return true;
        }
        return false;
    }

    /**
     * A new message replaces any current one and restarts the 1.2-second timer.
     */
    private void showHotbarAlert(String message) {
        if (hotbarAlertLabel == null) return;
        hotbarAlertLabel.setText(message);
        hotbarAlertLabel.setVisible(true);
        hotbarAlertTimer = 1.2f;
    }

    private void updateHotbarAlert(float delta) {
        if (hotbarAlertTimer > 0) {
            hotbarAlertTimer -= delta;
            // Crossing zero clamps the timer and clears the text as well as hiding the label.
            if (hotbarAlertTimer <= 0) {
                hotbarAlertTimer = 0;
                hotbarAlertLabel.setVisible(false);
                hotbarAlertLabel.setText("");
            }
        }
    }

    /**
     * The maxima in the label text are fixed at 100 and 60 whatever the player's real totals are.
     * Level 3 and above reads as endless mode.
     */
    public void updateResourceLabels(int hp, int mp, int level, int score) {
        hpLabel.setText(hp + "/100 HP");
        mpLabel.setText(mp + "/60 MP");

        if (level >= 3) {
            levelLabel.setText("Level: Endless Mode");
        } else {
            levelLabel.setText("Level: " + level);
        }

        // Zero-pads to four digits, so 42 shows as "0042"; larger scores print in full.
        scoreLabel.setText(String.format("%04d", score));
    }

    public void showHint(boolean show) {
        hintLabel.setVisible(show);
    }

    public void showLevelAnnouncement(int level) {
        if (level >= 3) {
            levelAnnounceLabel.setText("ENDLESS");
        } else {
            levelAnnounceLabel.setText("LEVEL " + level);
        }
        // render uses the remaining time as alpha; Color clamps values above 1, so the banner
        // stays opaque for about 0.5 s, then fades linearly over the last second.
        levelAnnounceTimer = 1.5f;
    }

    /**
     * Tints the selected slot light gray and the others white, then resyncs the icons with the
     * slot texts.
     */
    public void updateToolbarSelection() {
        for (int i = 0; i < toolbar.length; i++) {
            toolbar[i].setColor(i == selectedToolbarIndex ? Color.LIGHT_GRAY : Color.WHITE);
        }
        refreshToolbarIcons();
    }

    /**
     * Returns a digit string when the selected slot is empty.
     */
    public String getSelectedSpell() {
        return toolbar[selectedToolbarIndex].getText().toString();
    }

    /**
     * Removes the selected spell and shifts the spells to its right one slot left, writing slot
     * numbers back as slots empty. Example with [A, B, C, "4", "5", "6"] and slot 0 selected: A is
     * overwritten by B, B by C, then "4" stops the loop and slot 2 becomes "3", giving [B, C, "3",
     * "4", "5", "6"].
     */
    public void consumeSelectedSpell() {
        if (selectedToolbarIndex != 5) {
            for (int i = selectedToolbarIndex; i < 5; i++) {
                String nextText = toolbar[i + 1].getText().toString();
                if (nextText.matches("\\d+")) {
                    toolbar[i].setText(String.valueOf(i + 1));
                    break;
                } else {
                    toolbar[i].setText(nextText);
                    toolbar[i + 1].setText(String.valueOf(i + 2));
                }
            }
        } else {
            // The last slot has nothing to its right, so it is simply reset to its number.
            toolbar[5].setText("6");
        }
        updateToolbarSelection();
    }

    /**
     * Each call adds a separate icon on a new row with its own timer, so the same buff taken twice
     * shows two icons.
     */
    private void addBuffIcon(String name, float duration, Color color) {
        CooldownIcon icon = new CooldownIcon(name, duration, color, shapeRenderer, skin);
        buffTable.add(icon).size(60, 60).padTop(10).row();
        activeBuffs.add(icon);
    }

    public void render(float delta, boolean isPaused) {
        // Icons are resynced every frame, not only when selection or slot text changes.
        refreshToolbarIcons();
        updateHotbarAlert(delta);

        // The banner fades only while its timer is positive; once it drops below zero the alpha
        // stays at 0.
        if (levelAnnounceTimer > 0) {
            levelAnnounceTimer -= delta;
            float alpha = Math.max(0, levelAnnounceTimer);
            levelAnnounceLabel.setColor(Color.GOLD.r, Color.GOLD.g, Color.GOLD.b, alpha);
        }

        // Enter works only when not paused, not ended, with the inventory closed and no cast under
        // way. MP is checked first, then free space; an empty selected slot casts Fireball, a
        // filled one casts its own spell.
        if (Gdx.input.isKeyJustPressed(Input.Keys.ENTER) && !isPaused && !screen.isGameOver() && !screen.isVictory() && (inventorySystem == null || !inventorySystem.isVisible()) && (spellCastingSystem == null || !spellCastingSystem.isCasting())) {
            if (screen.getCurrentMp() < 10) {
                showHotbarAlert("Not enough MP! Need 10 MP.");
            } else if (!hasEmptyHotbarSlot()) {
                showHotbarAlert("Hotbar is full!");
            } else {
                String spellToCast = toolbar[selectedToolbarIndex].getText().toString();
                if (spellToCast.matches("\\d+")) spellToCast = "Fireball";

                if (spellCastingSystem != null) {
                    spellCastingSystem.startCasting(spellToCast, screen.getLevel());
                }
            }
        }

        // Tab toggles the inventory under the same conditions, except it is allowed while the
        // inventory is open so it can close it.
        if (!isPaused && !screen.isGameOver() && !screen.isVictory() && Gdx.input.isKeyJustPressed(Input.Keys.TAB) && (spellCastingSystem == null || !spellCastingSystem.isCasting())) {
            if (inventorySystem != null) inventorySystem.toggleVisibility();
        }

        if (!isPaused && !screen.isGameOver() && !screen.isVictory()) {
            // While the inventory is open it takes input, and the number keys do not change the
            // hotbar selection.
            if (inventorySystem != null && inventorySystem.isVisible() && (spellCastingSystem == null || !spellCastingSystem.isCasting())) {
                inventorySystem.handleInput();
            } else if (spellCastingSystem == null || !spellCastingSystem.isCasting()) {
                for (int i = 0; i < toolbar.length; i++) {
                    // NUM_1 to NUM_6 are consecutive key codes, so NUM_1 + i maps key 1 to slot 0
                    // through key 6 to slot 5.
                    if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_1 + i)) {
                        selectedToolbarIndex = i;
                        updateToolbarSelection();
                    }
                }
            }

            // Walks backwards so removeIndex does not skip the next buff; buff time only runs
            // while the game is not paused or ended.
            for (int i = activeBuffs.size - 1; i >= 0; i--) {
                CooldownIcon buff = activeBuffs.get(i);
                buff.currentTime -= delta;
                if (buff.currentTime <= 0) {
                    buff.remove();
                    activeBuffs.removeIndex(i);
                }
            }
        }
    }

    /**
     * Forwards the new size to both subsystems; the HUD's own tables fill the stage and need no
     * resize handling.
     */
    public void resize(int width, int height) {
        if (inventorySystem != null) inventorySystem.resize(width, height);
        if (spellCastingSystem != null) spellCastingSystem.resize(width, height);
    }

    /**
     * Disposes only the ShapeRenderer created here; the fireball texture belongs to the asset
     * manager.
     */
    public void dispose() {
        if (shapeRenderer != null) shapeRenderer.dispose();
    }

    /**
     * Returns the live array, so callers see and can change the actual slot buttons.
     */
    public TextButton[] getToolbar() { return toolbar; }

    /**
     * Builds a new array of spell names from the filled slots in slot order, skipping digit-only
     * slots; an all-empty hotbar gives an empty array.
     */
    public Array<String> getSpells() {
        Array<String> activeSpells = new Array<>();
        for (TextButton button : toolbar) {
            String text = button.getText().toString();
            if (!text.matches("\\d+")) {
                activeSpells.add(text);
            }
        }
        return activeSpells;
    }
}
