// Stand-in for Minecraft: which side a pack is for.
package net.minecraft.server.packs;

public enum PackType {
    /**
     * Only client resources here; Minecraft also has SERVER_DATA.
     */
    CLIENT_RESOURCES
}
