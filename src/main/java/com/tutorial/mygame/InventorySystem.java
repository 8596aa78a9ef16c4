/*
 * Builds and runs a twelve-slot potion inventory window, laid out four slots per row, inside the
 * shared stage. Each slot is a Stack whose first child is the background image and whose optional
 * second child is a potion Table named "Potion_<type>", which carries its DragAndDrop.Source as
 * user object; every other method reads and moves items by relying on that layout. Items move by
 * mouse drag onto another slot or by keyboard, where handleInput steers a cursor and ENTER grabs
 * and then places. Confirm consumes the potion under the cursor through the callback, and
 * getInventoryItems writes the slots out in the same name-or-"EMPTY" form the constructor reads
 * back in.
 */
package com.tutorial.mygame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Scaling;

public class InventorySystem {

    private AssetManager assetManager;
    private Skin skin;
    private Stage stage;
    private InputMultiplexer inputMultiplexer;
    private InventoryCallback callback;

    private Window inventoryWindow;
    private boolean isVisible = false;

    private DragAndDrop dragAndDrop;
    private Table slotTable;
    /**
     * Slot under the keyboard cursor, 0 to 11 in row-major order across the four-column grid, so
     * row = index / 4 and column = index % 4; mouse clicks on a slot also set it.
     */
    private int cursorIndex = 0;

    /**
     * True between the first and second ENTER of a keyboard move; grabbedIndex then holds the
     * picked-up slot, and it is -1 whenever isGrabbed is false.
     */
    private boolean isGrabbed = false;
    private int grabbedIndex = -1;

    /**
     * Notifications to the owner: onPotionConsumed gets the potion type without the "Potion_"
     * prefix, onInventoryToggled fires after each open or close with the new state, and
     * onInventoryUpdated fires after a drag-drop or a keyboard ENTER. Every call is skipped when
     * the callback is null.
     */
    public interface InventoryCallback {
        void onPotionConsumed(String typeName);
        void onInventoryToggled(boolean isVisible);
        void onInventoryUpdated();
    }

    /**
     * Builds the whole window at once, so the skin, the asset manager and the stage must be ready;
     * loadedItems is a list in getInventoryItems form, or null or empty for the starter set.
     */
    public InventorySystem(AssetManager assetManager, Skin skin, Stage stage, InputMultiplexer inputMultiplexer, Array<String> loadedItems, InventoryCallback callback) {
        this.assetManager = assetManager;
        this.skin = skin;
        this.stage = stage;
        this.inputMultiplexer = inputMultiplexer;
        this.callback = callback;
        setupUI(loadedItems);
    }

    /**
     * Each slot starts with exactly one child, the background; code elsewhere treats a child count
     * above 1 as "slot holds an item" and tints child 0 to show the cursor.
     */
    private Stack createInventorySlot() {
        Stack slotStack = new Stack();
        // Pull the uibg from the unified skin
        Image bg = new Image(skin.getDrawable("uibg"));
        slotStack.add(bg);
        return slotStack;
    }

    /**
     * Maps a type name to its sprite; any name other than "Health" or "Invincibility" gets the
     * strength sprite, and all three textures must already be loaded in the asset manager. A null
     * name throws here.
     */
    private Texture potionTexture(String potionName) {
        if (potionName.equals("Health")) {
            return assetManager.get("sprites/health_potion.png", Texture.class);
        } else if (potionName.equals("Invincibility")) {
            return assetManager.get("sprites/invincible_potion.png", Texture.class);
        }
        return assetManager.get("sprites/strength_potion.png", Texture.class);
    }

    private void setupUI(Array<String> initialItems) {
        inventoryWindow = new Window("INVENTORY", skin);
        inventoryWindow.setVisible(false);
        inventoryWindow.setKeepWithinStage(true);
        inventoryWindow.setMovable(false);
        inventoryWindow.setBackground(skin.newDrawable("white", new Color(0, 0, 0, 0.7f)));
        inventoryWindow.getTitleLabel().setFontScale(2.5f);
        Label.LabelStyle tempStyle = inventoryWindow.getTitleLabel().getStyle();
        tempStyle.fontColor = Color.WHITE;
        inventoryWindow.getTitleLabel().setStyle(tempStyle);
        inventoryWindow.getTitleLabel().setAlignment(Align.center);
        inventoryWindow.padTop(60);

        // Slots scale with the stage height: a 600-unit-high stage gives 108-unit slots and
        // 43.2-unit icons.
        float slotSize = stage.getHeight() * 0.18f;
        float iconSize = slotSize * 0.4f;

        slotTable = new Table();
        dragAndDrop = new DragAndDrop();

        String[] potionNames = {"Health", "Invincibility", "Strength"};

        // Fall back to the starter potions if no save data exists
        boolean useDefaults = (initialItems == null || initialItems.isEmpty());

        // Slots are created in row-major order, so the index into slotTable.getCells() equals the
        // slot index used by the cursor and by the saved item list.
        for (int i = 0; i < 12; i++) {
            Stack slotStack = createInventorySlot();
            final int currentSlotIndex = i;

            // Clicking a slot moves the keyboard cursor there, which keeps mouse and keyboard
            // selection in sync.
            slotStack.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    cursorIndex = currentSlotIndex;
                    updateInventoryCursor();
                }
            });

            dragAndDrop.addTarget(new DragAndDrop.Target(slotStack) {
                @Override
                public boolean drag(DragAndDrop.Source source, DragAndDrop.Payload payload, float x, float y, int pointer) {
                    // Every slot accepts the hover, so any slot, empty or full, is a valid drop
                    // target.
                    return true;
                }

                @Override
                public void drop(DragAndDrop.Source source, DragAndDrop.Payload payload, float x, float y, int pointer) {
                    Actor draggedActor = source.getActor();
                    Group sourceStack = draggedActor.getParent();
                    // The dragged actor is the potion Table still sitting in its slot. Dropping it
                    // back on its own slot does nothing, and so does a drag whose item has already
                    // left its slot.
                    if (sourceStack == null || sourceStack == slotStack) return;

                    Actor targetItem = (slotStack.getChildren().size > 1) ? slotStack.getChildren().get(1) : null;

                    // This order keeps each slot's background at index 0: the dragged item leaves
                    // first, the target's item (if any) goes to the source slot, and then the
                    // dragged item lands here. The result is a swap, or a plain move into an empty
                    // slot.
                    draggedActor.remove();
                    if (targetItem != null) {
                        targetItem.remove();
                        sourceStack.addActor(targetItem);
                    }
                    slotStack.addActor(draggedActor);

                    if (callback != null) callback.onInventoryUpdated();
                }
            });

            String itemToSpawn = null;
            // With saved data, entry i fills slot i. Null, blank or "EMPTY" entries leave the slot
            // empty, entries past the twelfth are ignored, and a shorter list leaves the remaining
            // slots empty. Without saved data, slots 0 to 2 get Health, Invincibility and
            // Strength.
            if (!useDefaults && initialItems != null && i < initialItems.size) {
                String savedItem = initialItems.get(i);
                if (savedItem != null && !savedItem.equals("EMPTY") && !savedItem.trim().isEmpty()) {
                    itemToSpawn = savedItem;
                }
            } else if (useDefaults && i < potionNames.length) {
                itemToSpawn = potionNames[i];
            }

            if (itemToSpawn != null) {
                Texture tex = potionTexture(itemToSpawn);

                Table potionItem = new Table();
                // The name is the only record of the potion type; confirmSelectedItem and
                // getInventoryItems recover the type by stripping this prefix.
                potionItem.setName("Potion_" + itemToSpawn);
                potionItem.setFillParent(true);
                potionItem.setTouchable(Touchable.enabled);

                Image potionIcon = new Image(tex);
                potionIcon.setScaling(Scaling.fit);

                // Add descriptive label to the item icon
                Label potionNameLabel = new Label(itemToSpawn, skin);
                potionNameLabel.setFontScale(0.6f); // Scale appropriately for the slot
                potionNameLabel.setAlignment(Align.center);

                potionItem.add(potionIcon).size(iconSize, iconSize).padTop(5).center().row();
                potionItem.add(potionNameLabel).padTop(5).center();

                slotStack.add(potionItem);

                final String finalItemName = itemToSpawn;
                // The drag shows a freshly built copy of the icon and name, and the real item
                // stays in its slot until a target's drop moves it.
                DragAndDrop.Source source = new DragAndDrop.Source(potionItem) {
                    @Override
                    public DragAndDrop.Payload dragStart(InputEvent event, float x, float y, int pointer) {
                        DragAndDrop.Payload payload = new DragAndDrop.Payload();

                        // Create a drag visual that includes both the icon and the name
                        Table dragVisual = new Table();
                        Image dragIcon = new Image(tex);
                        dragIcon.setScaling(Scaling.fit);
                        Label dragName = new Label(finalItemName, skin);
                        dragName.setFontScale(0.6f);

                        dragVisual.add(dragIcon).size(iconSize, iconSize).center().row();
                        dragVisual.add(dragName).center();

                        dragVisual.pack();
                        payload.setDragActor(dragVisual);

                        // Offset so the mouse is right above the center of the dragged visual
                        dragAndDrop.setDragActorPosition(dragVisual.getWidth() / 2, -dragVisual.getHeight() / 2);
                        return payload;
                    }
                };
                dragAndDrop.addSource(source);
                // Storing the source on the item lets consumption and clearing unregister it from
                // dragAndDrop before the item is removed.
                potionItem.setUserObject(source);
            }

            slotTable.add(slotStack).size(slotSize, slotSize).pad(5);
            // Ends a row after every fourth slot (i = 3, 7, 11), giving three rows of four.
            if ((i + 1) % 4 == 0) {
                slotTable.row();
            }
        }

        TextButton confirmBtn = new TextButton("Confirm", skin);
        TextButton cancelBtn = new TextButton("Cancel", skin);

        confirmBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) { confirmSelectedItem(); }
        });
        cancelBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) { toggleVisibility(); }
        });

        Table btnTable = new Table();
        // Each button is 15% of the stage width by 8% of the stage height.
        btnTable.add(confirmBtn).width(stage.getWidth() * 0.15f).height(stage.getHeight() * 0.08f).padRight(20);
        btnTable.add(cancelBtn).width(stage.getWidth() * 0.15f).height(stage.getHeight() * 0.08f).padLeft(20);

        inventoryWindow.add(slotTable).pad(10).row();
        inventoryWindow.add(btnTable).padBottom(10).padTop(5);

        inventoryWindow.pack();
        // The packed window is capped at 90% of the stage in each direction and then centred.
        inventoryWindow.setWidth(Math.min(inventoryWindow.getWidth(), stage.getWidth() * 0.9f));
        inventoryWindow.setHeight(Math.min(inventoryWindow.getHeight(), stage.getHeight() * 0.9f));
        inventoryWindow.setPosition(stage.getWidth() / 2, stage.getHeight() / 2, Align.center);
        stage.addActor(inventoryWindow);
    }

    /**
     * Repaints every slot background: the grabbed slot yellow, the cursor slot orange while
     * something is grabbed and cyan otherwise, and all other slots light grey. The grabbed colour
     * wins when the cursor sits on the grabbed slot.
     */
    private void updateInventoryCursor() {
        Array<Cell> cells = slotTable.getCells();
        for (int i = 0; i < 12 && i < cells.size; i++) {
            Stack stack = (Stack) cells.get(i).getActor();
            Image bg = (Image) stack.getChildren().get(0);

            if (i == grabbedIndex) {
                bg.setColor(Color.YELLOW);
            } else if (i == cursorIndex) {
                bg.setColor(isGrabbed ? Color.ORANGE : Color.CYAN);
            } else {
                bg.setColor(new Color(0.82f, 0.82f, 0.82f, 1));
            }
        }
    }

    public void toggleVisibility() {
        // Opening also clears any half-finished keyboard grab, so a grab never carries across a
        // close.
        isVisible = !isVisible;
        inventoryWindow.setVisible(isVisible);
        if (isVisible) {
            isGrabbed = false;
            grabbedIndex = -1;
            updateInventoryCursor();

            // Opening points input straight at the stage and gives the window keyboard and scroll
            // focus. Closing leaves the input processor as it is, so the owner can reset it from
            // onInventoryToggled.
            Gdx.input.setInputProcessor(stage);
            stage.setKeyboardFocus(inventoryWindow);
            stage.setScrollFocus(inventoryWindow);
        }
        if (callback != null) {
            callback.onInventoryToggled(isVisible);
        }
    }

    /**
     * Meant to be polled every frame, since isKeyJustPressed only reports presses made since the
     * last frame; it does nothing while the window is hidden.
     */
    public void handleInput() {
        if (!isVisible) return;

        if (Gdx.input.isKeyJustPressed(Keys.W)) {
            // Moves stop at the grid edges instead of wrapping: from slot 5, W goes to 1 and S
            // goes to 9, while A from slot 4 stays at 4 because 4 % 4 is 0.
            if (cursorIndex >= 4) cursorIndex -= 4;
        }
        if (Gdx.input.isKeyJustPressed(Keys.S)) {
            if (cursorIndex < 8) cursorIndex += 4;
        }
        if (Gdx.input.isKeyJustPressed(Keys.A)) {
            if (cursorIndex % 4 != 0) cursorIndex--;
        }
        if (Gdx.input.isKeyJustPressed(Keys.D)) {
            if (cursorIndex % 4 != 3) cursorIndex++;
        }

        // Repaints once after any movement key, even when the cursor was already at an edge and
        // did not move.
        if (Gdx.input.isKeyJustPressed(Keys.W) ||
            Gdx.input.isKeyJustPressed(Keys.S) ||
            Gdx.input.isKeyJustPressed(Keys.A) ||
            Gdx.input.isKeyJustPressed(Keys.D)) {
            updateInventoryCursor();
        }

        if (Gdx.input.isKeyJustPressed(Keys.ENTER)) {
            handleInventoryEnter();
        }
    }

    /**
     * A two-press move: the first ENTER grabs the cursor slot if it holds an item, and an empty
     * slot is ignored. The second ENTER moves or swaps the item into the cursor slot, or just
     * cancels when the cursor is on the grabbed slot.
     */
    private void handleInventoryEnter() {
        Array<Cell> cells = slotTable.getCells();

        if (!isGrabbed) {
            Stack currentStack = (Stack) cells.get(cursorIndex).getActor();
            if (currentStack.getChildren().size > 1) {
                isGrabbed = true;
                grabbedIndex = cursorIndex;
            }
        } else {
            if (cursorIndex != grabbedIndex) {
                Stack sourceStack = (Stack) cells.get(grabbedIndex).getActor();
                Stack targetStack = (Stack) cells.get(cursorIndex).getActor();

                Actor sourceItem = (sourceStack.getChildren().size > 1) ? sourceStack.getChildren().get(1) : null;
                Actor targetItem = (targetStack.getChildren().size > 1) ? targetStack.getChildren().get(1) : null;

                // Uses the same removal order as the drop handler, so both slots keep their
                // background first and their item second.
                if (sourceItem != null) {
                    sourceItem.remove();
                    if (targetItem != null) {
                        targetItem.remove();
                        sourceStack.addActor(targetItem);
                    }
                    targetStack.addActor(sourceItem);
                }
            }
            isGrabbed = false;
            grabbedIndex = -1;
        }
        updateInventoryCursor();
        // Runs after every ENTER, including presses that changed nothing.
        if (callback != null) callback.onInventoryUpdated();
    }

    /**
     * Uses the slot under the keyboard cursor, which a click also sets. An item there is reported
     * through onPotionConsumed, unregistered from drag-and-drop and removed. With or without an
     * item, the window is then toggled, which closes it when it is open.
     */
    private void confirmSelectedItem() {
        Cell cell = slotTable.getCells().get(cursorIndex);
        Stack selectedStack = (Stack) cell.getActor();

        if (selectedStack.getChildren().size > 1) {
            Actor itemActor = selectedStack.getChildren().get(1);
            String potionName = itemActor.getName().replace("Potion_", "");

            if (callback != null) callback.onPotionConsumed(potionName);

            dragAndDrop.removeSource((DragAndDrop.Source) itemActor.getUserObject());
            itemActor.remove();
            toggleVisibility();
        } else {
            toggleVisibility();
        }
    }

    // Re-pack the UI window to fit the new size
    public void resize(int width, int height) {
        // Caps the window at 90% of the given size but centres it using the stage's own
        // dimensions. Re-adding it moves it to the end of the stage's actors, so it draws on top.
        if (inventoryWindow != null) {
            inventoryWindow.pack();
            inventoryWindow.setWidth(Math.min(inventoryWindow.getWidth(), width * 0.9f));
            inventoryWindow.setHeight(Math.min(inventoryWindow.getHeight(), height * 0.9f));
            inventoryWindow.setPosition(stage.getWidth() / 2, stage.getHeight() / 2, Align.center);
            stage.addActor(inventoryWindow);
        }
    }

    public boolean isVisible() { return isVisible; }

    /**
     * Puts the item into the first empty slot in row-major order and returns false when all twelve
     * slots are full. Sizes come from the current stage height, so they can differ from the slots
     * built in setupUI if the height has changed. This method does not fire onInventoryUpdated.
     */
    public boolean addItem(String itemName) {
        Array<Cell> cells = slotTable.getCells();
        float slotSize = stage.getHeight() * 0.18f;
        float iconSize = slotSize * 0.4f;

        for (int i = 0; i < 12; i++) {
            Stack slotStack = (Stack) cells.get(i).getActor();
            // Exactly one child means only the background is present, so the slot is empty.
            if (slotStack.getChildren().size == 1) {

                Texture tex = potionTexture(itemName);

                Table potionItem = new Table();
                potionItem.setName("Potion_" + itemName);
                potionItem.setFillParent(true);
                potionItem.setTouchable(Touchable.enabled);

                Image potionIcon = new Image(tex);
                potionIcon.setScaling(Scaling.fit);

                // Add descriptive label to the item icon
                Label potionNameLabel = new Label(itemName, skin);
                potionNameLabel.setFontScale(0.6f);
                potionNameLabel.setAlignment(Align.center);

                potionItem.add(potionIcon).size(iconSize, iconSize).padTop(5).center().row();
                potionItem.add(potionNameLabel).padTop(5).center();

                slotStack.addActor(potionItem);

                DragAndDrop.Source source = new DragAndDrop.Source(potionItem) {
                    @Override
                    public DragAndDrop.Payload dragStart(InputEvent event, float x, float y, int pointer) {
                        DragAndDrop.Payload payload = new DragAndDrop.Payload();

                        // Create a drag visual that includes both the icon and the name
                        Table dragVisual = new Table();
                        Image dragIcon = new Image(tex);
                        dragIcon.setScaling(Scaling.fit);
                        Label dragName = new Label(itemName, skin);
                        dragName.setFontScale(0.6f);

                        dragVisual.add(dragIcon).size(iconSize, iconSize).center().row();
                        dragVisual.add(dragName).center();

                        dragVisual.pack();
                        payload.setDragActor(dragVisual);

                        // Offset so the mouse is right above the center of the dragged visual
                        dragAndDrop.setDragActorPosition(dragVisual.getWidth() / 2, -dragVisual.getHeight() / 2);
                        return payload;
                    }
                };
                dragAndDrop.addSource(source);
                potionItem.setUserObject(source);
                return true;
            }
        }
        return false;
    }

    /**
     * Empties every slot down to its background, unregistering each item's drag source first. peek
     * takes the last child, so the loop ends once only child 0 remains. Cursor and grab state are
     * left unchanged.
     */
    public void clearInventory() {
        for (Cell cell : slotTable.getCells()) {
            Stack slotStack = (Stack) cell.getActor();
            while (slotStack.getChildren().size > 1) {
                dragAndDrop.removeSource((DragAndDrop.Source) slotStack.getChildren().peek().getUserObject());
                slotStack.getChildren().peek().remove();
            }
        }
    }

    /**
     * Returns one entry per slot, twelve in row-major order: the potion type for a filled slot, or
     * "EMPTY" otherwise, which is the form the constructor accepts. For example, a slot whose item
     * is named "Potion_Health" yields "Health".
     */
    public Array<String> getInventoryItems() {
        Array<String> inventoryData = new Array<>();

        for (Cell cell : slotTable.getCells()) {
            Stack slotStack = (Stack) cell.getActor();

            if (slotStack.getChildren().size > 1) {
                String fullName = slotStack.getChildren().get(1).getName();
                inventoryData.add(fullName.replace("Potion_", ""));
            } else {
                inventoryData.add("EMPTY");
            }
        }

        return inventoryData;
    }
}
