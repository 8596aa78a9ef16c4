/*
 * A scene2d widget that draws a square cooldown indicator: a grey backing rectangle, a potion icon
 * inset inside it, and a translucent black shadow that grows from the top as currentTime falls
 * from maxTime toward zero. Drawing alternates between the stage's Batch and a ShapeRenderer
 * supplied by the caller. The batch is ended before each shape pass and begun again afterwards, so
 * it is open on return as the stage expects.
 */
package com.tutorial.mygame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Widget;

public class CooldownIcon extends Widget {
    /**
     * Shared by every instance and loaded on the first construction, so many icons reuse the same
     * two textures.
     */
    private static Texture invTex;
    private static Texture strTex;
    private Texture iconTex;
    public float maxTime;
    public float currentTime;
    private ShapeRenderer shapeRenderer;

    public CooldownIcon(String name, float duration, Color color, ShapeRenderer shapeRenderer, Skin skin) {
        this.maxTime = duration;
        // Starts full, so a fresh icon shows no shadow until currentTime is lowered.
        this.currentTime = duration;
        this.shapeRenderer = shapeRenderer;
        
        if (invTex == null) invTex = new Texture(Gdx.files.internal("sprites/invincible_potion.png"));
        if (strTex == null) strTex = new Texture(Gdx.files.internal("sprites/strength_potion.png"));
        
        if (name.equals("INV")) iconTex = invTex;
        else if (name.equals("STR")) iconTex = strTex;
        else iconTex = strTex; // Default
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        super.draw(batch, parentAlpha);
        
        batch.end();

        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

        shapeRenderer.setProjectionMatrix(batch.getProjectionMatrix());
        
        // 1. Draw Icon Background (Inactive state basis)
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        shapeRenderer.setColor(0.3f, 0.3f, 0.3f, 1.0f);
        shapeRenderer.rect(getX(), getY(), getWidth(), getHeight());
        shapeRenderer.end();

        Gdx.gl.glDisable(GL20.GL_BLEND);


        // Draw initial icon
        batch.begin();

        if (iconTex != null) {
            // Insets the icon by 15% of the width on each side; a 60-unit widget gets 9 units of
            // padding and a 42-unit icon.
            float padding = getWidth() * 0.15f;
            batch.draw(iconTex, getX() + padding, getY() + padding, getWidth() - padding * 2, getHeight() - padding * 2);
        }

        batch.end();

        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

        // Draw shadow on top
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        shapeRenderer.setColor(0, 0, 0, 0.7f);
        
        // With maxTime 10 and currentTime 3, elapsedPercent is 0.7, so the shadow covers the top
        // 70% of the height.
        float elapsedPercent = 1.0f - currentTime / maxTime;
        float shadowHeight = getHeight() * elapsedPercent;
        
        // Shadow covers the top part
        shapeRenderer.rect(getX(), getY() + (getHeight() - shadowHeight), getWidth(), shadowHeight);
        
        shapeRenderer.end();

        Gdx.gl.glDisable(GL20.GL_BLEND);

        batch.begin();
    }
}
