/*
 * Client entry point: it initializes dialogue networking, then registers ReplicHud::render as a
 * HUD layer named "replics" that is drawn just before the vanilla chat element.
 */
package uno.xenon.xdialogue.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.resources.Identifier;

public final class XDialogueClient implements ClientModInitializer {
    public static final String MOD_ID = "xdialogue";

    @Override
    public void onInitializeClient() {
        DialogueNetwork.initialize();
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT, Identifier.fromNamespaceAndPath(MOD_ID, "replics"), ReplicHud::render);
    }
}
