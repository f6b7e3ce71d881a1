// Stand-in for Minecraft: a resource pack, made from its pack.mcmeta.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;

public final class Pack {
    private final PackLocationInfo location;
    private final PackSelectionConfig selectionConfig;
    private final String description;

    private Pack(PackLocationInfo location, PackSelectionConfig selectionConfig, String description) {
        this.location = location;
        this.selectionConfig = selectionConfig;
        this.description = description;
    }

    /** Null when pack.mcmeta is missing or has no "pack" object. */
    public static Pack readMetaAndCreate(PackLocationInfo location, ResourcesSupplier resources, PackType type,
                                         PackSelectionConfig selectionConfig) {
        try {
            byte[] meta = resources.readRoot("pack.mcmeta");
            if (meta == null) {
                return null;
            }
            JsonObject pack = JsonParser.parseString(new String(meta, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("pack");
            // The description is read only as a plain string and pack_format is not checked,
            // unlike Minecraft, which parses the description as text and works out whether the
            // pack is compatible.
            return pack == null ? null : new Pack(location, selectionConfig, pack.has("description") ? pack.get("description").getAsString() : "");
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public String getId() {
        return location.id();
    }

    public PackSelectionConfig selectionConfig() {
        return selectionConfig;
    }

    @Override
    public String toString() {
        return getId() + " \"" + description + "\"" + (selectionConfig.required() ? " required" : "")
                + (selectionConfig.fixedPosition() ? " fixed " + selectionConfig.defaultPosition().name().toLowerCase() : "");
    }

    public enum Position {
        TOP,
        BOTTOM
    }

    /** Reads a file from the pack's root, or null when it has none. */
    public interface ResourcesSupplier {
        byte[] readRoot(String name) throws IOException;
    }
}
