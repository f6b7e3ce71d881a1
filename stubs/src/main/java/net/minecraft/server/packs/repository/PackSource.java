// Stand-in for Minecraft: where a pack comes from.
package net.minecraft.server.packs.repository;

public enum PackSource {
    BUILT_IN
}
