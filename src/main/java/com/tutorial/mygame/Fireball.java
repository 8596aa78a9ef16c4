/*
 * A game sprite that carries a per-axis velocity in vx and vy.
 */
package com.tutorial.mygame;

import com.badlogic.gdx.graphics.Texture;

public class Fireball extends GameEntity {
    public float vx;
    public float vy;

    public Fireball(Texture texture, float x, float y, float width, float height, float vx, float vy) {
        super(texture, x, y, width, height);
        this.vx = vx;
        this.vy = vy;
    }
}
