// Stand-in for Minecraft: the frame's partial tick.
package net.minecraft.client;

public class DeltaTracker {
    private final float partialTick;

    public DeltaTracker(float partialTick) {
        this.partialTick = partialTick;
    }

    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        // runsNormally is ignored here, so a paused game gets the same partial tick.
        return partialTick;
    }
}
