/*
 * Builds a full-screen, dimmed game-over overlay on the given stage with a title, a stats line,
 * and a button that runs the supplied callback. The table is added to the stage once, in the
 * constructor. It stays hidden until show fills in the score and level and makes it visible.
 */
package com.tutorial.mygame;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

public class GameOverMenu {
    private Table table;
    private Label statsLabel;
    
    public GameOverMenu(Skin skin, Stage stage, Runnable returnToMenuCallback) {
        table = new Table(skin);
        table.setFillParent(true);
        
        // Dim background
        table.setBackground(skin.newDrawable("white", new Color(0, 0, 0, 0.85f)));
        // Hidden until show is called, even though the actor is already on the stage.
        table.setVisible(false);
        
        Label title = new Label("MISSION FAILED", skin);
        title.setFontScale(4.0f);
        title.setColor(Color.RED);
        
        statsLabel = new Label("", skin);
        statsLabel.setFontScale(2.0f);
        statsLabel.setAlignment(Align.center);
        
        TextButton exitBtn = new TextButton("Return to Menu", skin);
        
        exitBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                returnToMenuCallback.run();
            }
        });
        
        // Rows stack top to bottom in the order they are added: title, stats, then a 300 by 80
        // button.
        table.add(title).padBottom(30).row();
        table.add(statsLabel).padBottom(50).row();
        table.add(exitBtn).width(300).height(80);
        
        stage.addActor(table);
    }
    
    public void show(int finalScore, int levelReached) {
        // The newline splits the stats onto two centred lines.
        statsLabel.setText("Final Score: " + finalScore + "\nLevel Reached: " + levelReached);
        table.setVisible(true);
    }
}
