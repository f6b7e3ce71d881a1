// Stand-in for Fabric API: the HUD elements in drawing order.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final List<Map.Entry<Identifier, HudElement>> ELEMENTS = new ArrayList<>();

    private HudElementRegistry() {
    }

    public static void addLast(Identifier id, HudElement element) {
        ELEMENTS.add(Map.entry(id, element));
    }

    public static List<Map.Entry<Identifier, HudElement>> elements() {
        return ELEMENTS;
    }
}
