// Stand-in for Minecraft: the signed-in user.
package net.minecraft.client;

/**
 * Holds only the name, whereas Minecraft's User also carries the profile id and an access token.
 */
public record User(String name) {
    public String getName() {
        return name;
    }
}
