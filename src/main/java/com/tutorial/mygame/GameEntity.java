/*
 * A Sprite with an active flag and two movement helpers. Each helper asks MapManager whether the
 * sprite's box is free at the new position before moving there.
 */
package com.tutorial.mygame;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;

public class GameEntity extends Sprite {
    public boolean active = true;

    public GameEntity(Texture texture, float x, float y, float width, float height) {
        super(texture);
        setPosition(x, y);
        setSize(width, height);
    }

    /**
     * Tries the full step first, then only the x part, then only the y part, so a blocked diagonal
     * still slides along a wall. Returns false only when all three are refused.
     */
    public boolean tryMoveSlide(float dx, float dy, MapManager mapManager) {
        float nx = getX() + dx;
        float ny = getY() + dy;
        if (mapManager.canMoveTo(nx, ny, getWidth(), getHeight())) {
            setPosition(nx, ny); return true;
        } else if (mapManager.canMoveTo(nx, getY(), getWidth(), getHeight())) {
            setPosition(nx, getY()); return true;
        } else if (mapManager.canMoveTo(getX(), ny, getWidth(), getHeight())) {
            setPosition(getX(), ny); return true;
        }
        return false;
    }

    public boolean tryMoveStraight(float dx, float dy, MapManager mapManager) {
        float nx = getX() + dx;
        float ny = getY() + dy;
        if (mapManager.canMoveTo(nx, ny, getWidth(), getHeight())) {
            setPosition(nx, ny);
            return true;
        }
        return false;
    }
}
