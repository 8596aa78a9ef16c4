/*
 * Holds a fixed dungeon layout of axis-aligned rectangles in world units, where x, y is the
 * lower-left corner, plus one lock flag per room. A central hall around the origin leads up
 * through corridors to three rooms at y 520 to 840 and a boss room at y 1120 to 1520. canMoveTo
 * tests a player box against locked doors and checks its four corners with isValidPoint.
 * getNearbyDoor finds a locked door close to a point, and render draws the whole layout. The
 * roomUnlocked flags, changed only by unlockRoom, decide what is walkable, blocked, reported and
 * drawn.
 */
package com.tutorial.mygame;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;

public class MapManager {
    // Central Hub
    public Rectangle mainHall = new Rectangle(-160, -160, 320, 320);
    
    // Paths
    public Rectangle[] corridors;
    
    // Rooms 
    public Rectangle[] rooms = {
        new Rectangle(-600, 520, 320, 320), // Left
        new Rectangle(-160, 520, 320, 320), // Top-Center
        new Rectangle(280, 520, 320, 320),  // Right
        new Rectangle(-200, 1120, 400, 400) // Boss Room (Top)
    };

    // Gateways
    public Rectangle[] doorsIn = {
        new Rectangle(-480, 520, 80, 40),   // Left In
        new Rectangle(-40, 520, 80, 40),    // Top-Center In
        new Rectangle(400, 520, 80, 40),    // Right In
        new Rectangle(-40, 1120, 80, 40)    // Boss In
    };

    /**
     * The boss room, index 3, has only an entry door, so every loop that reads doorsOut guards
     * with i < doorsOut.length.
     */
    public Rectangle[] doorsOut = {
        new Rectangle(-480, 800, 80, 40),   // Left Out
        new Rectangle(-40, 800, 80, 40),    // Top-Center Out
        new Rectangle(400, 800, 80, 40)     // Right Out
    };

    /**
     * Indexed like rooms and doorsIn. Java starts every entry false, so all rooms begin locked.
     */
    public boolean[] roomUnlocked = new boolean[4];

    public MapManager() {
        // Corridors connecting the hall and the rooms
        corridors = new Rectangle[10];
        corridors[0] = new Rectangle(-40, 160, 80, 200);   // Main to Top Split
        corridors[1] = new Rectangle(-480, 360, 960, 80);  // The horizontal bridge
        corridors[2] = new Rectangle(-480, 440, 80, 80);   // Left drop
        corridors[3] = new Rectangle(-40, 440, 80, 80);    // Center drop
        corridors[4] = new Rectangle(400, 440, 80, 80);    // Right drop
        corridors[5] = new Rectangle(-480, 840, 80, 120);  // Left rise
        corridors[6] = new Rectangle(-40, 840, 80, 120);   // Center rise
        corridors[7] = new Rectangle(400, 840, 80, 120);   // Right rise
        corridors[8] = new Rectangle(-480, 960, 960, 80);  // Upper Bridge
        corridors[9] = new Rectangle(-40, 1040, 80, 80);   // Boss Drop
        
        for (int i = 0; i < roomUnlocked.length; i++) roomUnlocked[i] = false;
    }

    private boolean isValidPoint(float x, float y) {
        float W = 40; // Wall offset setback from bounds

        // Corridor and door tests use Rectangle.contains, which includes the edges. A point at y
        // 520 therefore lies in both a drop corridor and its room's entry door.
        for (int i = 0; i < corridors.length; i++) {
            if (corridors[i].contains(x, y)) return true;
        }

        for (int i = 0; i < rooms.length; i++) {
            if (roomUnlocked[i]) {
                if (doorsIn[i].contains(x, y)) return true;
                if (i < doorsOut.length && doorsOut[i].contains(x, y)) return true;
            }
        }

        // Inside the hall only the area inset by 40 counts, that is x and y strictly between -120
        // and 120, so the walls stay solid. The next test reopens a strip at x -40 to 40, y 120 to
        // 160, joining that area to corridor 0 at y 160.
        if (x > mainHall.x + W && x < mainHall.x + mainHall.width - W && 
            y > mainHall.y + W && y < mainHall.y + mainHall.height - W) return true;
        if (x >= -40 && x <= 40 && y >= mainHall.y + mainHall.height - W && y <= mainHall.y + mainHall.height) return true;

        for (int i = 0; i < rooms.length; i++) {
            if (roomUnlocked[i]) {
                Rectangle r = rooms[i];
                if (x > r.x + W && x < r.x + r.width - W && y > r.y + W && y < r.y + r.height - W) return true;
                // The doorway gap is the centred 80-wide strip. For the left room, -600 + 160 - 40
                // = -480, which matches doorsIn[0].x, so the wall opening lines up with the door
                // rectangle.
                float doorStartX = r.x + r.width / 2 - 40; 
                if (x >= doorStartX && x <= doorStartX + 80 && y >= r.y && y <= r.y + W) return true;
                if (i < doorsOut.length && x >= doorStartX && x <= doorStartX + 80 && y >= r.y + r.height - W && y <= r.y + r.height) return true;
            }
        }
        return false;
    }

    public boolean canMoveTo(float x, float y, float playerW, float playerH) {
        for (int i = 0; i < rooms.length; i++) {
            if (!roomUnlocked[i]) {
                // Overlap uses strict comparisons, so a box that only touches a locked door's edge
                // is not blocked.
                if (x + playerW > doorsIn[i].x && x < doorsIn[i].x + doorsIn[i].width && 
                    y + playerH > doorsIn[i].y && y < doorsIn[i].y + doorsIn[i].height) return false;
                if (i < doorsOut.length && x + playerW > doorsOut[i].x && x < doorsOut[i].x + doorsOut[i].width && 
                    y + playerH > doorsOut[i].y && y < doorsOut[i].y + doorsOut[i].height) return false;
            }
        }
        // All four corners must be walkable. For example, a 32x32 box at (100, 100) fails because
        // its corner (132, 132) lies outside the hall's inset area.
        return isValidPoint(x, y) && isValidPoint(x + playerW, y) && 
               isValidPoint(x, y + playerH) && isValidPoint(x + playerW, y + playerH);
    }

    public int getNearbyDoor(float playerX, float playerY) {
        float zone = 40; // 40px tolerance
        for (int i = 0; i < rooms.length; i++) {
            if (!roomUnlocked[i]) {
                // Each locked door's zone grows by 40 on every side, so doorsIn[0] at (-480, 520,
                // 80, 40) becomes (-520, 480, 160, 120). The first locked room whose entry or exit
                // zone holds the point wins, and unlocked rooms are skipped, so -1 means no locked
                // door is near.
                Rectangle z1 = new Rectangle(doorsIn[i].x - zone, doorsIn[i].y - zone, doorsIn[i].width + zone*2, doorsIn[i].height + zone*2);
                if (z1.contains(playerX, playerY)) return i;
                if (i < doorsOut.length) {
                    Rectangle z2 = new Rectangle(doorsOut[i].x - zone, doorsOut[i].y - zone, doorsOut[i].width + zone*2, doorsOut[i].height + zone*2);
                    if (z2.contains(playerX, playerY)) return i;
                }
            }
        }
        return -1;
    }

    public void unlockRoom(int roomIndex) { 
        // Indices outside 0 to 3 are ignored, and nothing relocks a room.
        if (roomIndex >= 0 && roomIndex < roomUnlocked.length) roomUnlocked[roomIndex] = true; 
    }

    // Render texture repeating instead of stretching (uses Texture.TextureWrap.Repeat)
    private void drawTiled(SpriteBatch batch, Texture tex, Rectangle rect) {
        // Repeat wrapping makes source coordinates outside the texture wrap around, so the region
        // below tiles instead of stretching. The setting stays on the texture afterwards.
        tex.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
        // Source region follows the world position so tiles line up across corridors
        int srcX = (int) rect.x;
        // Texture source y grows downward while world y grows upward, hence the sign flip. With
        // one texel per world unit, corridor 0 at (-40, 160) samples from (-40, -160); the casts
        // truncate toward zero.
        int srcY = (int) -rect.y;
        batch.draw(tex, rect.x, rect.y, rect.width, rect.height, srcX, srcY, (int)rect.width, (int)rect.height, false, false);
    }

    private void drawStretched(SpriteBatch batch, Texture tex, Rectangle rect) {
        batch.draw(tex, rect.x, rect.y, rect.width, rect.height);
    }

    /**
     * The batch must already be between begin and end. Draw order sets the layering: hall, then
     * corridors, then each room followed by its door textures, so locked doors appear over their
     * room.
     */
    public void render(SpriteBatch batch, Texture startRoomTex, Texture corridorTex, Texture enemyRoomTex, Texture bossRoomTex, Texture doorTex) {
        // Draw Start Room
        drawStretched(batch, startRoomTex, mainHall);

        // Draw path tracks
        for(int i=0; i<corridors.length; i++) {
            drawTiled(batch, corridorTex, corridors[i]);
        }

        // Draw the rooms and the doors of locked ones
        for(int i=0; i<rooms.length; i++) {
            // Index 3 is the boss room and is drawn with bossRoomTex; the other rooms use
            // enemyRoomTex.
            if(i == 3) drawStretched(batch, bossRoomTex, rooms[i]);
            else drawStretched(batch, enemyRoomTex, rooms[i]);
            
            if (!roomUnlocked[i]) {
                drawStretched(batch, doorTex, doorsIn[i]);
                if (i < doorsOut.length) drawStretched(batch, doorTex, doorsOut[i]);
            }
        }
    }
}
