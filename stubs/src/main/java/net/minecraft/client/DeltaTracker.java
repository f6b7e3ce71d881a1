// Stand-in for Minecraft: the frame's tick progress.
package net.minecraft.client;

@FunctionalInterface
public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean ignoreFrozenGame);
}
