/*
 * A game sprite that carries hit points, movement speed, a boss flag and a room number; maxHp
 * keeps the starting hp.
 */
package com.tutorial.mygame;

import com.badlogic.gdx.graphics.Texture;

public class Enemy extends GameEntity {
    public int hp;
    public int maxHp;
    public float speed;
    public boolean isBoss;
    public int roomId;

    public Enemy(Texture texture, float x, float y, float width, float height, int hp, float speed, boolean isBoss) {
        super(texture, x, y, width, height);
        this.hp = hp;
        this.maxHp = hp;
        this.speed = speed;
        this.isBoss = isBoss;
        // Starts inactive, unlike the GameEntity default.
        this.active = false;
    }
}
