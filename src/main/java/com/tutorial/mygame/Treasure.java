/*
 * Holds a treasure entity with its item name, opened flag and room id, plus a bounds rectangle
 * built from the position and size passed to GameEntity.
 */
package com.tutorial.mygame;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Rectangle;

public class Treasure extends GameEntity {
    public String itemName;
    public boolean isOpened = false;
    public int roomId;
    public Rectangle bounds;
    
    public Treasure(Texture texture, float x, float y, float width, float height, String itemName) {
        super(texture, x, y, width, height);
        this.itemName = itemName;
        this.bounds = new Rectangle(x, y, width, height);
    }
}
