// Stand-in for Minecraft: the six block face directions.
package net.minecraft.core;

import org.joml.Vector3f;

/**
 * Offsets only; Minecraft's Direction also carries axes and opposites.
 */
public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final int x;
    private final int y;
    private final int z;

    Direction(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3f normal() {
        return new Vector3f(x, y, z);
    }
}
