package com.tutorial.mygame;

import com.badlogic.gdx.graphics.Texture;

public class Player extends GameEntity {
    private int health;
    private final int TOTAL_HEALTH;


    public Player(Texture texture, float x, float y, float width, float height, int health, int totalHealth){
        super(texture, x, y, width, height);
        this.health = health;
        this.TOTAL_HEALTH = totalHealth;
    }

    public int getHealth(){
        return health;
    }

    public void takeHealth(int amount){
        this.health = amount;
    }
    public int getTOTAL_HEALTH() {
        return TOTAL_HEALTH;
    }
}
