// Stand-in for Fabric API: the HUD elements in drawing order; vanilla chat draws nothing here but keeps its place.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    /**
     * Only the chat layer is seeded, unlike Fabric API, which lists every vanilla HUD layer.
     */
    private static final List<Map.Entry<Identifier, HudElement>> ELEMENTS = new ArrayList<>(List.of(
            Map.entry(VanillaHudElements.CHAT, (graphics, delta) -> { })));

    private HudElementRegistry() {
    }

    public static void addLast(Identifier id, HudElement element) {
        ELEMENTS.add(Map.entry(id, element));
    }

    public static void attachElementBefore(Identifier before, Identifier id, HudElement element) {
        int index = 0;
        while (index < ELEMENTS.size() && !ELEMENTS.get(index).getKey().equals(before)) {
            index++;
        }
        ELEMENTS.add(index, Map.entry(id, element));
    }

    public static List<Map.Entry<Identifier, HudElement>> elements() {
        return ELEMENTS;
    }
}
