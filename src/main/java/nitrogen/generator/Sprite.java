/*
 * Decides whether a rectangular footprint can be placed on a square map at a given position and
 * rotation. Each placement attempt first stores the position and half extents on this sprite. It
 * then rejects the spot if the footprint crosses the border margin, sits on a false grid cell, or
 * overlaps any sprite in the list. Same-owner sprites are spaced by a fixed amount and others by
 * the caller's space.
 */
package nitrogen.generator;

import java.util.Vector;
import nitrogen.gui.MapSettings;

final class Sprite {

    private int owner;
    public boolean fixedSize;
    public boolean spawnPoint;
    public boolean walled;
    public boolean fenced;
    public boolean bordered;
    public boolean flagF;
    public int halfSize;
    public int posX;
    public int posY;
    public int groundHeight;
    public Prefab prefab;
    public int orientation;
    public int halfWidth;
    public int halfHeight;

	public Sprite(Prefab prefab, int owner) {
        fixedSize = false;
        spawnPoint = false;
        walled = false;
        fenced = false;
        bordered = false;
        flagF = false;
        groundHeight = 40;
        this.prefab = null;
        orientation = 0;
        this.prefab = prefab;
        // Rounds half the larger prefab side up, e.g. a 5 by 3 prefab gives (5+1)/2 = 3, so one
        // value bounds the footprint in any rotation.
        halfSize = (Math.max(prefab.width, prefab.height) + 1) / 2;
        this.owner = owner;
        fixedSize = false;
        halfWidth = halfSize;
        halfHeight = halfSize;
    }

    public Sprite(int size, int owner) {
        fixedSize = false;
        spawnPoint = false;
        walled = false;
        fenced = false;
        bordered = false;
        flagF = false;
        groundHeight = 40;
        this.prefab = null;
        orientation = 0;
        // A fixed-size sprite has no prefab, and its collision test against same-owner sprites
        // ignores its half extents.
        fixedSize = true;
        halfSize = size;
        this.owner = owner;
        halfWidth = halfSize;
        halfHeight = halfSize;
    }

    /**
     * Spawn-point sprite with no prefab and a default half size of 20.
     */
    public Sprite(int owner) {
        fixedSize = false;
        spawnPoint = false;
        walled = false;
        fenced = false;
        bordered = false;
        flagF = false;
        groundHeight = 40;
        prefab = null;
        orientation = 0;
        spawnPoint = true;
        halfSize = 20;
        this.owner = owner;
        halfWidth = halfSize;
        halfHeight = halfSize;
    }

    public final boolean isPlaceable(int posX, int posY, int orientation, Vector sprites, MapSettings mapSettings, int space, boolean grid[][]) {
        // Runs before any check, so position, rotation and extents stay overwritten even when
        // placement is rejected.
        postInit(posX, posY, orientation);
        if (!fitsInBounds(posX, posY, mapSettings.mapSize, MapSettings.radiationBorder))
            return false;
        if (grid != null && isOpen(grid, posX, posY))
            return false;
        return !collidesWith(sprites, space);
    }

    // Sprites of the same owner use a fixed spacing, others keep the given space apart
    private boolean collidesWith(Vector sprites, int space) {
        int index = 0;
        for (int size = sprites.size(); index < size; index++) {
            Sprite sprite = (Sprite)sprites.get(index);
            if (sprite.owner == owner) {
                if (fixedSize) {
                    // Fixed-size sprites clash with a same-owner sprite only when both centres are
                    // within 6 of each other on both axes.
                    if (posX + 3 >= sprite.posX - 3 && posX - 3 <= sprite.posX + 3 && posY + 3 >= sprite.posY - 3 && posY - 3 <= sprite.posY + 3)
                        return true;
                    continue;
                }
                if (posX + halfWidth + MapSettings.ownSpacing >= sprite.posX - sprite.halfWidth && posX - halfWidth - MapSettings.ownSpacing <= sprite.posX + sprite.halfWidth && posY + halfHeight + MapSettings.ownSpacing >= sprite.posY - sprite.halfHeight && posY - halfHeight - MapSettings.ownSpacing <= sprite.posY + sprite.halfHeight)
                    return true;
                continue;
            }
            // Both boxes are padded by space, so each axis needs a centre gap above both half
            // extents plus twice space. For example, half widths 4 and 6 with space 2 overlap when
            // centres are 14 or less apart.
            if (posX + halfWidth + space >= sprite.posX - sprite.halfWidth - space && posX - halfWidth - space <= sprite.posX + sprite.halfWidth + space && posY + halfHeight + space >= sprite.posY - sprite.halfHeight - space && posY - halfHeight - space <= sprite.posY + sprite.halfHeight + space)
                return true;
        }

        return false;
    }

    private void postInit(int x, int y, int rotation) {
        posX = x;
        posY = y;
        orientation = rotation;
        if (prefab != null)
            if (rotation == 0 || rotation == 2) {
                halfWidth = prefab.width / 2;
                halfHeight = prefab.height / 2;
            } else {
                halfHeight = prefab.width / 2;
                halfWidth = prefab.height / 2;
            }
    }

    public final boolean fitsInBounds(int x, int y, int mapSize, int margin) {
        // Tests halfSize, not the rotated extents. The upper edge is strict, so x + halfSize must
        // stay below mapSize - margin.
        return x - halfSize >= margin && x + halfSize < mapSize - margin && y - halfSize >= margin && y + halfSize < mapSize - margin;
    }

    public static boolean isOpen(boolean grid[][], int x, int y) {
        // The grid is indexed x first, and a false cell makes isPlaceable reject the position.
        return grid[x][y] == false;
    }


}
