/*
 * Starts the game as a desktop window through the LWJGL3 backend, running a Main instance.
 */
package com.tutorial.mygame;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

public class DesktopLauncher {
    public static void main(String[] args) {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("Spell Battle");
        config.setWindowedMode(1280, 800);
        // Creating the application opens the configured window and runs Main inside it.
        new Lwjgl3Application(new Main(), config);
    }
}
