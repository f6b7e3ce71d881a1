// Stand-in for Minecraft: baked models, present once resources are loaded.
package net.minecraft.client.resources.model;

import java.util.Map;

public class ModelManager {
    /**
     * Always empty here; Minecraft fills it once resources load.
     */
    private final Map<String, Object> blockStateModels = Map.of();

    public Map<String, Object> getBlockStateModelSet() {
        return blockStateModels;
    }
}
