/*
 * Adds a changeable current health and a fixed total health to a game entity; setHealth stores any
 * value as given, with no check against zero or the total.
 */
package com.tutorial.mygame;

import com.badlogic.gdx.graphics.Texture;

public class Player extends GameEntity {
    private int health;
    private final int totalHealth;


    public Player(Texture texture, float x, float y, float width, float height, int health, int totalHealth){
        super(texture, x, y, width, height);
        this.health = health;
        this.totalHealth = totalHealth;
    }

    public int getHealth(){
        return health;
    }

    public void setHealth(int health){
        this.health = health;
    }
    public int getTotalHealth() {
        return totalHealth;
    }
}
