// Stand-in for Fabric API: registers key mappings; the host presses them when a key comes with no screen open.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private static final List<KeyMapping> MAPPINGS = new CopyOnWriteArrayList<>();

    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        // Repeated key names pass here; Fabric API throws for them.
        MAPPINGS.add(mapping);
        return mapping;
    }

    public static List<KeyMapping> mappings() {
        return MAPPINGS;
    }
}
