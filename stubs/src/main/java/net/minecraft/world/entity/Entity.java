// Stand-in for Minecraft: an entity of the level, with its id, UUID, position and rotations.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public class Entity {
    private final int id;
    private final UUID uuid;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private float yHeadRot;
    public float walkAnimationSpeed;
    private boolean placed;

    public Entity(int id) {
        // Minecraft gives a new entity a random UUID; here it comes from the id.
        this(id, new UUID(0L, id));
    }

    protected Entity(int id, UUID uuid) {
        this.id = id;
        this.uuid = uuid;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    /** Moves the entity (the server's movement packets). */
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        walkAnimationSpeed = placed ? (float) Math.min(1.0D, Math.hypot(x - this.x, z - this.z)) : 0.0F;
        placed = true;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
        this.yHeadRot = yRot;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYHeadRot() {
        return yHeadRot;
    }

    public float getEyeHeight() {
        // The same for every entity here; Minecraft takes it from the entity's type and pose.
        return 1.62F;
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, y + getEyeHeight(), z);
    }
}
