// Stand-in for Fabric Loader: the loaded mods (the host's fabric.mod.json, what it depends on, gameDir/mods/*.json) and the game folders.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import host.Host;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** The mod, the mods its "depends" names (the host provides them), and one per gameDir/mods/*.json. */
    public Collection<ModContainer> getAllMods() {
        // Rebuilt on every call from the host's JSON and the mods folder, whereas Fabric Loader
        // fixes its set of mods at launch.
        List<ModContainer> mods = new ArrayList<>();
        mods.add(container(Host.modJson));
        for (Map.Entry<String, JsonElement> dependency : Host.modJson.getAsJsonObject("depends").entrySet()) {
            // Fabric reads a depends value as a version range, but here it is used as the version
            // itself.
            mods.add(new ModContainer(new ModMetadata(dependency.getKey(), new Version(dependency.getValue().getAsString()))));
        }
        Path folder = getGameDir().resolve("mods");
        if (Files.isDirectory(folder)) {
            try (Stream<Path> files = Files.list(folder)) {
                for (Path file : files.filter(path -> path.toString().endsWith(".json")).sorted().toList()) {
                    mods.add(container(JsonParser.parseString(Files.readString(file)).getAsJsonObject()));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return mods;
    }

    private static ModContainer container(JsonObject json) {
        return new ModContainer(new ModMetadata(json.get("id").getAsString(), new Version(json.get("version").getAsString())));
    }

    public Optional<ModContainer> getModContainer(String id) {
        return getAllMods().stream().filter(mod -> mod.getMetadata().getId().equals(id)).findFirst();
    }

    public boolean isModLoaded(String id) {
        return getModContainer(id).isPresent();
    }

    public Path getGameDir() {
        return Host.gameDir;
    }

    public Path getConfigDir() {
        return Host.gameDir.resolve("config");
    }
}
