/*
 * Runs one play session of a top-down dungeon game: on first show it loads assets and saved
 * progress, and each frame it moves the player, enemies and fireballs, then draws the map,
 * sprites, enemy health bars and the UI stage. The render method runs the movement and then the
 * entity handling only while the game is neither paused nor over, and it counts down a level timer
 * from level 3 onward. Killing the boss calls advanceLevel, which rebuilds the map and the
 * entities and then autosaves. Health reaching zero or the timer running out calls
 * showGameOverScreen; a timed-out run first rolls score and inventory back to the level-3
 * checkpoint. Mana, score, level and timers live here and are pushed to the HUD through
 * updateResourceLabels, while HUD and PauseMenu are built with a reference to this screen.
 */
package com.tutorial.mygame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.tutorial.mygame.data.DataManager;

public class GameplayScreen implements Screen {

    private final Main game;
    private final String username;
    private final String role;

    private OrthographicCamera cam;
    private FitViewport gameViewport;
    private ShapeRenderer shapeRenderer;
    private Stage stage;
    private Skin skin;
    private InputMultiplexer inputMultiplexer;

    private SpriteBatch batch;
    private Texture playerUp, playerDown, playerLeft, playerRight, enemyDown, bossDown;
    private Texture healthTex, strengthTex, invincibilityTex, fireballTex;
    private Texture bgTex, startRoomTex, corridorTex, enemyRoomTex, bossRoomTex, doorTex;

    private Player player;
    public HUD hud;
    public PauseMenu pauseMenu;
    private GameOverMenu gameOverMenu;
    private boolean isGameOver = false;
    /**
     * The player's position is its centre in world units, and faceX/faceY is a unit vector toward
     * the mouse cursor that starts out pointing down.
     */
    private float playerX = 0f, playerY = 0f, faceX = 0f, faceY = -1f;
    /**
     * World units per second along each axis, so a diagonal move covers about 283 units per
     * second.
     */
    private final float PLAYER_SPEED = 200f;

    /**
     * floatMp collects fractional regeneration and spending; currentMp is its truncated integer,
     * which the HUD shows and the firing check compares against, with a cap of 60.
     */
    private float floatMp = 60f;
    private int currentMp = 60;
    private int currentScore = 0;
    private int currentLevel = 1;

    /**
     * Each of these is a number of seconds that is counted down by delta; a value of zero or below
     * means the effect or cooldown is inactive.
     */
    private float damageCooldown = 0f;
    private float invincibilityTimer = 0f;
    private float strengthTimer = 0f;
    private float shootCooldown = 0f;

    private MapManager mapManager;
    private Enemy[] enemies;
    private Treasure[] treasures;
    private final Array<Fireball> fireballs = new Array<>();

    // --- Level 3 Scaling Timer Variables ---
    private float level3Timer = 60f;
    /**
     * The length of the countdown for the current level: 60 seconds at level 3, then 7 seconds
     * less for each further level, never below 30.
     */
    private float currentLevel3TimeLimit = 60f;
    /**
     * Turned on at level 3 and above; while it is set, render counts level3Timer down and shows
     * the red label.
     */
    private boolean timerActive = false;
    private Label timerLabel;

    // --- Checkpoint Tracking For Level 3 Fail/Replay ---
    private int snapshotScore = 0;
    /**
     * Together with snapshotScore, this holds the level-3 checkpoint that showGameOverScreen
     * restores when the timer reaches zero.
     */
    private Array<String> snapshotInventory = new Array<>();

    // Set after the first show() so later calls only restore the input processor
    private boolean isInitialized = false;

    /**
     * Only the arguments are stored here; every renderer, asset and game object is created in
     * show.
     */
    public GameplayScreen(Main game, String username, String role) {
        this.game = game;
        this.username = username;
        this.role = role;
    }

    @Override
    public void show() {
        // On a later show, for example after returning from another screen, the existing objects
        // are reused and only input routing is restored, so the game state survives.
        if (isInitialized) {
            Gdx.input.setInputProcessor(inputMultiplexer);
            return;
        }

        shapeRenderer = new ShapeRenderer();
        batch = new SpriteBatch();

        cam = new OrthographicCamera();
        // The game world is viewed through a fixed 1280x800 virtual area that is letterboxed to
        // fit the window.
        gameViewport = new FitViewport(1280, 800, cam);
        gameViewport.apply();
        cam.position.set(0, 0, 0);
        cam.update();

        // The stage has its own viewport and camera, so the UI stays in place while the game
        // camera follows the player.
        stage = new Stage(new FitViewport(1280, 800));
        AssetManager am = game.getAssetManager();
        skin = am.get("ui/SpellBattleSkin.json", Skin.class);

        playerUp = am.get("sprites/player_up.png", Texture.class);
        playerDown = am.get("sprites/player_down.png", Texture.class);
        playerLeft = am.get("sprites/player_left.png", Texture.class);
        playerRight = am.get("sprites/player_right.png", Texture.class);
        enemyDown = am.get("sprites/enemy_down.png", Texture.class);
        bossDown = am.get("sprites/boss_down.png", Texture.class);
        healthTex = am.get("sprites/health_potion.png", Texture.class);
        strengthTex = am.get("sprites/strength_potion.png", Texture.class);
        invincibilityTex = am.get("sprites/invincible_potion.png", Texture.class);
        fireballTex = am.get("sprites/fireball.png", Texture.class);

        bgTex = am.get("sprites/bg.png", Texture.class);
        // Repeat wrapping lets the 6000-unit background draw in render tile this texture instead
        // of stretching it.
        bgTex.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
        startRoomTex = am.get("sprites/start_room.png", Texture.class);
        corridorTex = am.get("sprites/floor.png", Texture.class);
        enemyRoomTex = am.get("sprites/enemy_room.png", Texture.class);
        bossRoomTex = am.get("sprites/boss_room.png", Texture.class);
        doorTex = am.get("sprites/door.png", Texture.class);

        inputMultiplexer = new InputMultiplexer();
        // Only the stage is registered at this point; the same multiplexer is passed to the HUD
        // and the PauseMenu below.
        inputMultiplexer.addProcessor(stage);
        Gdx.input.setInputProcessor(inputMultiplexer);

        // --- Setup Header Timer Label for Level 3 on top of Stage ---
        Table timerTable = new Table();
        timerTable.setFillParent(true);
        timerTable.top().padTop(20f);
        timerLabel = new Label("", skin);
        timerLabel.setFontScale(3.5f);
        timerLabel.setColor(Color.RED);
        timerTable.add(timerLabel).expandX().center();
        stage.addActor(timerTable);

        // --- Load Saved Data & Initial Values ---
        int loadedHealth = 100;
        Array<String> loadedInventory = new Array<>();
        Array<String> loadedSpells = new Array<>();
        // Strips a save-slot suffix, so "hero_slot2" becomes "hero"; this base name is used for
        // the leaderboard and for the home screen.
        String baseUser = username.contains("_slot") ? username.substring(0, username.indexOf("_slot")) : username;

        DataManager.PlayerRecord record = game.getDataManager().getOrCreatePlayerData(username);
        if (record != null && record.saveState != null) {
            // A stored level, health or time limit of zero or less is treated as unset and
            // replaced with the defaults 1, 100 and 60.
            currentLevel = record.saveState.currentStage > 0 ? record.saveState.currentStage : 1;
            loadedHealth = record.saveState.currentHealth > 0 ? record.saveState.currentHealth : 100;
            currentScore = record.saveState.currentScore;
            snapshotScore = record.saveState.snapshotScore;
            currentLevel3TimeLimit = record.saveState.level3TimeLimit > 0 ? record.saveState.level3TimeLimit : 60f;

            // An entry prefixed "SPELL:" is a spell and goes to loadedSpells without the prefix,
            // so "SPELL: X" becomes "X"; any other entry is an item; null, blank and "EMPTY"
            // entries are dropped.
            if (record.saveState.inventory != null) {
                for (String item : record.saveState.inventory) {
                    if (item != null && !item.equals("EMPTY") && !item.trim().isEmpty()) {
                        if (item.startsWith("SPELL:")) {
                            String clean = item.substring("SPELL:".length()).trim();
                            if (!clean.isEmpty()) {
                                loadedSpells.add(clean);
                            }
                        } else {
                            loadedInventory.add(item);
                        }
                    }
                }
            }

            // Checkpoint items are filtered in the same way, but they are not split into spells
            // and items.
            if (record.saveState.snapshotInventory != null) {
                for (String item : record.saveState.snapshotInventory) {
                    if (item != null && !item.equals("EMPTY") && !item.trim().isEmpty()) {
                        snapshotInventory.add(item);
                    }
                }
            }
        }

        // High score query
        int highest = 0;
        // Takes the score of the first leaderboard entry with a matching base name; if there is no
        // such entry, the high score shown stays 0.
        Array<DataManager.LeaderboardEntry> leaderboard = game.getDataManager().getLeaderboard();
        for (DataManager.LeaderboardEntry entry : leaderboard) {
            if (entry.username.equals(baseUser)) {
                highest = entry.score;
                break;
            }
        }

        // Setup timer on restart
        if (currentLevel >= 3) {
            if (currentLevel > 3) {
                int cycles = currentLevel - 3;
                currentLevel3TimeLimit = Math.max(30f, 60f - 7f * cycles);
            } else {
                // At exactly level 3 the saved limit is kept, and 60 is used only if nothing valid
                // was stored.
                if (currentLevel3TimeLimit <= 0) {
                    currentLevel3TimeLimit = 60f;
                }
            }
            level3Timer = currentLevel3TimeLimit;
            timerActive = true;

            // Save fresh checkpoint if this is start of lvl 3 from scratch
            if (currentLevel == 3 && snapshotScore == 0 && snapshotInventory.isEmpty()) {
                snapshotScore = currentScore;
                game.getDataManager().createLevel3Snapshot(username, snapshotScore, snapshotInventory);
            }
        }

        // The player starts at the origin as a 32x32 sprite with the loaded health and a maximum
        // of 100.
        player = new Player(playerDown, playerX, playerY, 32, 32, loadedHealth, 100);
        mapManager = new MapManager();

        // This relies on the textures loaded above and on currentLevel having been read from the
        // save, because that drives the health scaling.
        initEnemiesAndTreasures();

        hud = new HUD(game, username, skin, stage, player, inputMultiplexer, loadedInventory, loadedSpells, highest, this);
        // The PauseMenu takes the HUD, so the HUD must be built first.
        pauseMenu = new PauseMenu(game, username, role, skin, stage, inputMultiplexer, player, hud, this);
        
        gameOverMenu = new GameOverMenu(skin, stage, this::quitToPlayerHome);

        hud.updateResourceLabels(player.getHealth(), currentMp, currentLevel, currentScore);
        isInitialized = true;
    }

    private void initEnemiesAndTreasures() {
        // Enemy health grows by 20% per level: level 3 gives a multiplier of 1.44, that is 144 hp
        // for a normal enemy and 216 for the boss.
        float mult = (float) Math.pow(1.2, currentLevel - 1);
        int eHp = (int) (100 * mult);
        int bHp = (int) (150 * mult);

        // The positions of the three side rooms; the index is the roomId that is passed to
        // MapManager.
        float[][] pos = {{-450, 680}, {0, 680}, {450, 680}};
        // Randomly permutes the room indices by swapping each slot with a random slot, so the two
        // normal enemies and the first treasure change rooms between levels.
        int[] r = {0, 1, 2};
        for (int i = 0; i < r.length; i++) {
            int rnd = MathUtils.random(0, 2);
            int tmp = r[i];
            r[i] = r[rnd];
            r[rnd] = tmp;
        }

        enemies = new Enemy[3];
        treasures = new Treasure[2];

        enemies[0] = new Enemy(enemyDown, pos[r[0]][0], pos[r[0]][1], 32, 32, eHp, 150f, false);
        enemies[0].roomId = r[0];

        enemies[1] = new Enemy(enemyDown, pos[r[1]][0], pos[r[1]][1], 32, 32, eHp, 150f, false);
        enemies[1].roomId = r[1];

        // The boss is always in room 3 at a fixed spot; it is larger, faster and tougher than
        // normal enemies.
        enemies[2] = new Enemy(bossDown, 0, 1330, 50, 50, bHp, 180f, true);
        enemies[2].roomId = 3;

        String[] types = {"Health", "Strength", "Invincibility"};
        String t1 = types[MathUtils.random(0, 2)];
        // The texture is chosen by matching the randomly drawn type name.
        Texture tex1 = t1.equals("Health") ? healthTex : (t1.equals("Strength") ? strengthTex : invincibilityTex);
        // The first treasure takes the room without an enemy, while the second shares enemy 1's
        // room, placed 60 units to its right.
        treasures[0] = new Treasure(tex1, pos[r[2]][0], pos[r[2]][1], 30, 30, t1);
        treasures[0].roomId = r[2];

        String t2 = types[MathUtils.random(0, 2)];
        Texture tex2 = t2.equals("Health") ? healthTex : (t2.equals("Strength") ? strengthTex : invincibilityTex);
        treasures[1] = new Treasure(tex2, pos[r[1]][0] + 60, pos[r[1]][1], 30, 30, t2);
        treasures[1].roomId = r[1];
    }

    private void handleMovementAndInteraction(float delta) {
        if (shootCooldown > 0) {
            shootCooldown -= delta;
        }

        // Builds a proposed position from the keys held this frame; opposite keys cancel each
        // other out.
        float nx = playerX, ny = playerY;
        if (Gdx.input.isKeyPressed(Input.Keys.W)) {
            ny += PLAYER_SPEED * delta;
        }
        if (Gdx.input.isKeyPressed(Input.Keys.S)) {
            ny -= PLAYER_SPEED * delta;
        }
        if (Gdx.input.isKeyPressed(Input.Keys.A)) {
            nx -= PLAYER_SPEED * delta;
        }
        if (Gdx.input.isKeyPressed(Input.Keys.D)) {
            nx += PLAYER_SPEED * delta;
        }

        // Converts the mouse position from screen to world coordinates so the player faces the
        // cursor; if the cursor sits exactly on the player's centre, the previous facing is kept.
        Vector3 m = new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0);
        gameViewport.unproject(m);
        float mvX = m.x - playerX, mvY = m.y - playerY, dist = (float) Math.sqrt(mvX * mvX + mvY * mvY);

        if (dist > 0) {
            faceX = mvX / dist;
            faceY = mvY / dist;
        }

        // Tests a 24x24 box centred on the player: first the full move, then the X part only, then
        // the Y part only, so pressing into a wall slides along it instead of stopping.
        float sz = 24f, off = 12f;
        if (mapManager.canMoveTo(nx - off, ny - off, sz, sz)) {
            playerX = nx;
            playerY = ny;
        } else if (mapManager.canMoveTo(nx - off, playerY - off, sz, sz)) {
            playerX = nx;
        } else if (mapManager.canMoveTo(playerX - off, ny - off, sz, sz)) {
            playerY = ny;
        }

        cam.position.set(playerX, playerY, 0);
        cam.update();

        boolean nearby = false;
        // Being near a door takes priority over treasures. Pressing E unlocks that room and
        // activates every enemy whose roomId equals the door index, so door 3 wakes the boss.
        int door = mapManager.getNearbyDoor(playerX, playerY);
        if (door != -1) {
            nearby = true;
            if (Gdx.input.isKeyJustPressed(Input.Keys.E)) {
                mapManager.unlockRoom(door);
                for (Enemy e : enemies) {
                    if (e.roomId == door) {
                        e.active = true;
                    }
                }
            }
        }

        // A treasure is reachable only in an unlocked room, within 40 units of its edges. It is
        // marked opened only if the inventory accepts the item, so when the inventory is full the
        // treasure stays in place.
        if (!nearby) {
            for (Treasure t : treasures) {
                if (!t.isOpened && mapManager.roomUnlocked[t.roomId]) {
                    Rectangle reg = new Rectangle(t.getX() - 40, t.getY() - 40, t.getWidth() + 80, t.getHeight() + 80);
                    if (reg.contains(playerX, playerY)) {
                        nearby = true;
                        if (Gdx.input.isKeyJustPressed(Input.Keys.E)) {
                            if (hud.inventorySystem.addItem(t.itemName)) {
                                t.isOpened = true;
                            }
                        }
                    }
                }
            }
        }
        hud.showHint(nearby);

        // SHOOT MECHANIC
        if (Gdx.input.isKeyJustPressed(Input.Keys.SPACE) || Gdx.input.isButtonJustPressed(Input.Buttons.LEFT)) {
            // Firing needs a selected spell that is not all digits, at least 10 MP and an expired
            // cooldown; each shot costs 10 MP and sets a 0.3-second cooldown.
            String spell = hud.getSelectedSpell();
            // A purely numeric selection does not fire
            if (!spell.matches("\\d+") && currentMp >= 10 && shootCooldown <= 0) {
                floatMp -= 10f;
                currentMp = (int) floatMp;
                shootCooldown = 0.3f;
                hud.consumeSelectedSpell();

                // Under strength the fireball is 24 units instead of 16; it is centred on the
                // player and moves at 500 units per second along the facing direction.
                float fSz = strengthTimer > 0 ? 24f : 16f;
                fireballs.add(new Fireball(fireballTex, playerX - fSz / 2f, playerY - fSz / 2f, fSz, fSz, faceX * 500f, faceY * 500f));
                forceUpdateResources();
            }
        }
    }

    private void handleEntities(float delta) {
        if (invincibilityTimer > 0) {
            invincibilityTimer -= delta;
        }
        if (strengthTimer > 0) {
            strengthTimer -= delta;
        }

        // UPDATE & COLLIDE FIREBALLS
        for (int i = fireballs.size - 1; i >= 0; i--) {
            Fireball f = fireballs.get(i);
            f.setX(f.getX() + f.vx * delta);
            f.setY(f.getY() + f.vy * delta);
            // A fireball is removed as soon as its whole box overlaps terrain that canMoveTo
            // rejects.
            if (!mapManager.canMoveTo(f.getX(), f.getY(), f.getWidth(), f.getHeight())) {
                f.active = false;
            }
            if (!f.active) {
                fireballs.removeIndex(i);
            }
        }

        if (damageCooldown > 0) {
            damageCooldown -= delta;
        }

        // UPDATE ENEMIES & INTERACTION
        for (Enemy e : enemies) {
            // Only awake, living enemies in unlocked rooms move, hurt the player or can be hit.
            if (e.active && e.hp > 0 && mapManager.roomUnlocked[e.roomId]) {
                float dx = playerX - e.getX(), dy = playerY - e.getY(), dist = (float) Math.sqrt(dx * dx + dy * dy);
                if (dist > 0) {
                    float mvX = (dx / dist) * e.speed * delta;
                    float mvY = (dy / dist) * e.speed * delta;
                    // Enemy collision uses a box at 80% of the sprite size, inset 10% on each
                    // side, with the same axis-sliding fallback as the player.
                    float eW = e.getWidth() * 0.8f, eH = e.getHeight() * 0.8f;

                    float eX = e.getX() + e.getWidth() * 0.1f, eY = e.getY() + e.getHeight() * 0.1f;
                    if (mapManager.canMoveTo(eX + mvX, eY + mvY, eW, eH)) {
                        e.setX(e.getX() + mvX);
                        e.setY(e.getY() + mvY);
                    } else if (mapManager.canMoveTo(eX + mvX, eY, eW, eH)) {
                        e.setX(e.getX() + mvX);
                    } else if (mapManager.canMoveTo(eX, eY + mvY, eW, eH)) {
                        e.setY(e.getY() + mvY);
                    }
                }

                // Contact is measured from the enemy's lower-left corner to the player's centre. A
                // hit costs 15 health and starts a 1-second cooldown; while invincible, no health
                // is lost, but the cooldown still starts.
                if (dist < 30 && damageCooldown <= 0) {
                    if (invincibilityTimer <= 0) {
                        player.setHealth(player.getHealth() - 15);
                        hud.updateResourceLabels(player.getHealth(), currentMp, currentLevel, currentScore);
                    }
                    damageCooldown = 1.0f;
                    if (player.getHealth() <= 0 && !isGameOver) showGameOverScreen();
                }

                // A hit is when the lower-left corners of the fireball and the enemy are less than
                // 25 units apart. For example, a 144-hp enemy at level 3 needs three normal hits
                // (150 damage) or two strength hits (160 damage).
                for (Fireball f : fireballs) {
                    if (f.active) {
                        double dF = Math.sqrt(Math.pow((f.getX() - e.getX()), 2) + Math.pow((f.getY() - e.getY()), 2));
                        if (dF < 25) {
                            f.active = false;
                            e.hp -= strengthTimer > 0 ? 80 : 50;
                            if (e.hp <= 0) {
                                e.active = false;
                                currentScore += e.isBoss ? 300 : 100;
                                hud.updateResourceLabels(player.getHealth(), currentMp, currentLevel, currentScore);
                                // Killing the boss rebuilds the level immediately, in the middle
                                // of this loop.
                                if (e.isBoss) advanceLevel();
                            }
                        }
                    }
                }
            }
        }
    }

    private void advanceLevel() {
        currentLevel++;

        // Entering level 3 starts a 60-second timer and records a checkpoint with the current
        // score and an empty inventory, after clearing the HUD inventory to match.
        if (currentLevel == 3) {
            currentLevel3TimeLimit = 60f;
            level3Timer = 60f;
            timerActive = true;
            snapshotScore = currentScore;
            snapshotInventory.clear();
            if (hud != null && hud.inventorySystem != null) {
                hud.inventorySystem.clearInventory();
            }
            game.getDataManager().createLevel3Snapshot(username, snapshotScore, snapshotInventory);
        } else if (currentLevel > 3) {
            int cycles = currentLevel - 3;
            currentLevel3TimeLimit = Math.max(30f, 60f - 7f * cycles);
            level3Timer = currentLevel3TimeLimit;
            timerActive = true;
        }

        // Every level starts with the player at the origin, full mana and full health, a new map
        // and freshly placed enemies and treasures.
        playerX = 0f;
        playerY = 0f;
        floatMp = 60f;
        currentMp = 60;
        player.setHealth(player.getTotalHealth());
        mapManager = new MapManager();
        initEnemiesAndTreasures();
        hud.updateResourceLabels(player.getHealth(), currentMp, currentLevel, currentScore);
        // The save happens after the level is incremented, so the stored stage is the new level.
        autoSave();
        hud.showLevelAnnouncement(currentLevel);
        // Fireballs from the previous level are removed so they cannot hit the new level's
        // entities.
        fireballs.clear();
    }

    private void showGameOverScreen() {
        isGameOver = true;

        // Only a timeout at level 3 or above rolls back: score and inventory return to the
        // checkpoint and the level is reset to 3, so the save resumes there. A death from lost
        // health keeps the current progress.
        if (currentLevel >= 3 && level3Timer <= 0) {
            currentScore = snapshotScore;
            if (hud != null && hud.inventorySystem != null) {
                hud.inventorySystem.clearInventory();
                for (String item : snapshotInventory) hud.inventorySystem.addItem(item);
            }
            currentLevel = 3;
            hud.updateResourceLabels(player.getHealth(), currentMp, currentLevel, currentScore);
        }

        autoSave();
        gameOverMenu.show(currentScore, currentLevel);
        // Route input directly to the stage so the game-over menu receives it
        Gdx.input.setInputProcessor(stage);
    }

    @Override
    public void render(float delta) {
        // The game viewport is re-applied every frame because drawing the stage applies its own
        // viewport.
        gameViewport.apply();
        batch.setProjectionMatrix(cam.combined);
        shapeRenderer.setProjectionMatrix(cam.combined);

        if (!isGameOver) pauseMenu.update(delta);
        hud.render(delta, pauseMenu != null && pauseMenu.isPaused);

        // The world is frozen while the pause menu, spell casting or the inventory is open, and
        // after game over.
        if (!isPaused() && !isGameOver) {
            // Mana regenerates at 5 MP per second, and the HUD is refreshed only when the whole
            // number changes, so going from 50.0 to 51 takes 0.2 seconds.
            if (floatMp < 60f) {
                floatMp += 5f * delta;
                int mana = (int) Math.min(60f, floatMp);
                if (mana != currentMp) {
                    currentMp = mana;
                    forceUpdateResources();
                }
            }
            handleMovementAndInteraction(delta);
            handleEntities(delta);

            // When the countdown reaches zero it is clamped and the game ends with the checkpoint
            // rollback. The label rounds up, so 12.3 seconds shows "TIME: 13".
            if (timerActive) {
                level3Timer -= delta;
                if (level3Timer <= 0) {
                    level3Timer = 0;
                    showGameOverScreen();
                }
                int seconds = (int) Math.ceil(level3Timer);
                timerLabel.setText(String.format("TIME: %02d", seconds));
                timerLabel.setVisible(true);
            } else {
                timerLabel.setVisible(false);
            }
        }

        Gdx.gl.glClearColor(0.15f, 0.15f, 0.15f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        batch.setProjectionMatrix(cam.combined);
        batch.begin();
        // Draws a 6000x6000 area centred on the origin with a matching source region, which tiles
        // the repeat-wrapped background.
        batch.draw(bgTex, -3000, -3000, 6000, 6000, 0, 0, 6000, 6000, false, false);
        mapManager.render(batch, startRoomTex, corridorTex, enemyRoomTex, bossRoomTex, doorTex);

        // Draw order sets layering: background, map, treasures, player, fireballs, then enemies on
        // top.
        for (Treasure t : treasures) {
            if (mapManager.roomUnlocked[t.roomId] && !t.isOpened) {
                t.draw(batch);
            }
        }

        if (!isGameOver) {
            // The sprite follows the dominant axis of the facing vector, and ties use the up or
            // down texture.
            if (Math.abs(faceX) > Math.abs(faceY)) {
                if (faceX > 0) player.setTexture(playerRight);
                else player.setTexture(playerLeft);
            } else {
                if (faceY > 0) player.setTexture(playerUp);
                else player.setTexture(playerDown);
            }
            // The sprite is 32x32, so its lower-left corner is 16 units from the stored centre.
            player.setPosition(playerX - 16f, playerY - 16f);
            player.draw(batch);
        }

        for (Fireball f : fireballs) {
            f.draw(batch);
        }

        for (Enemy e : enemies) {
            if (e.active && e.hp > 0 && mapManager.roomUnlocked[e.roomId]) {
                e.draw(batch);
            }
        }
        batch.end();

        shapeRenderer.setProjectionMatrix(cam.combined);
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        // Each bar is a red strip 5 units above the sprite, overlaid by a green strip scaled by
        // hp/maxHp; 72 of 144 hp fills half of it.
        for (Enemy e : enemies) {
            if (e.active && e.hp > 0 && mapManager.roomUnlocked[e.roomId]) {
                shapeRenderer.setColor(1, 0, 0, 1);
                shapeRenderer.rect(e.getX(), e.getY() + e.getHeight() + 5, e.getWidth(), 5);
                shapeRenderer.setColor(0, 1, 0, 1);
                shapeRenderer.rect(e.getX(), e.getY() + e.getHeight() + 5, e.getWidth() * ((float) e.hp / e.maxHp), 5);
            }
        }
        shapeRenderer.end();

        // The stage is drawn last so the HUD and menus appear over the world.
        stage.act(delta);
        stage.draw();
    }

    /**
     * Items and spells are merged into one list, with spells prefixed "SPELL:" as show expects.
     * They are saved under the full username, and the score goes to the leaderboard under the base
     * name only when it is positive.
     */
    private void autoSave() {
        String baseUser = username.contains("_slot") ? username.substring(0, username.indexOf("_slot")) : username;
        Array<String> inv = new Array<>();

        if (hud.inventorySystem != null && hud.inventorySystem.getInventoryItems() != null) {
            inv.addAll(hud.inventorySystem.getInventoryItems());
        }
        if (hud.getSpells() != null) {
            for (String s : hud.getSpells()) {
                inv.add("SPELL:" + s);
            }
        }

        game.getDataManager().updateSaveState(username, currentLevel, player.getHealth(), inv, currentScore);
        if (currentScore > 0) {
            game.getDataManager().addScore(baseUser, currentScore);
        }
    }

    /**
     * Writes the same data as autoSave to the key base + "_slot" + slot, so slot 2 for "hero"
     * becomes "hero_slot2".
     */
    public void saveGame(int slot) {
        String baseUser = username.contains("_slot") ? username.substring(0, username.indexOf("_slot")) : username;
        String slotName = baseUser + "_slot" + slot;
        Array<String> inv = new Array<>();

        if (hud.inventorySystem != null && hud.inventorySystem.getInventoryItems() != null) {
            inv.addAll(hud.inventorySystem.getInventoryItems());
        }
        if (hud.getSpells() != null) {
            for (String s : hud.getSpells()) {
                inv.add("SPELL:" + s);
            }
        }

        game.getDataManager().updateSaveState(slotName, currentLevel, player.getHealth(), inv, currentScore);
        if (currentScore > 0) {
            game.getDataManager().addScore(baseUser, currentScore);
        }
    }

    public void quitToPlayerHome() {
        String baseUser = username.contains("_slot") ? username.substring(0, username.indexOf("_slot")) : username;
        game.setScreen(new PlayerHomeScreen(game, baseUser, role));
    }

    @Override public void hide() { }
    @Override public void pause() { }
    @Override public void resume() { }

    /**
     * The null checks let this be called before show has built the menu and the HUD.
     */
    public boolean isPaused() {
        return (pauseMenu != null && pauseMenu.isPaused) ||
               (hud != null && hud.spellCastingSystem != null && hud.spellCastingSystem.isCasting()) ||
               (hud != null && hud.inventorySystem != null && hud.inventorySystem.isVisible());
    }

    public boolean isGameOver() { return isGameOver; }
    public boolean isVictory() { return false; }
    public int getLevel() { return currentLevel; }
    public int getCurrentMp() { return currentMp; }
    /**
     * Mana is clamped at zero, so asking for more than is available empties it instead of going
     * negative.
     */
    public void consumeMana(int amount) {
        floatMp -= amount;
        if (floatMp < 0) floatMp = 0;
        currentMp = (int) floatMp;
        forceUpdateResources();
    }
    /**
     * The durations are in seconds and are counted down in handleEntities.
     */
    public void activateInvincibility(float d) { invincibilityTimer = d; }
    public void activateStrength(float d) { strengthTimer = d; }
    public void forceUpdateResources() { hud.updateResourceLabels(player.getHealth(), currentMp, currentLevel, currentScore); }

    @Override
    public void resize(int w, int h) {
        // The game viewport is updated without centring its camera, and the camera is then put
        // back on the player; the stage camera is centred.
        gameViewport.update(w, h, false);
        cam.position.set(playerX, playerY, 0);
        cam.update();
        stage.getViewport().update(w, h, true);
        if (hud != null) {
            hud.resize(w, h);
        }
        if (pauseMenu != null) {
            pauseMenu.resize(w, h);
        }
    }

    /**
     * Only the renderers and the stage created here are disposed; textures and the skin come from
     * the AssetManager.
     */
    @Override
    public void dispose() {
        if (shapeRenderer != null) shapeRenderer.dispose();
        if (stage != null) stage.dispose();
        if (batch != null) batch.dispose();
    }
}
