// Stand-in for Fabric Loader: the loader's view of the game directory.
package net.fabricmc.loader.api;

import java.nio.file.Path;

import host.Host;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return Host.gameDir;
    }

    /** config/ in the game directory. */
    public Path getConfigDir() {
        return Host.gameDir.resolve("config");
    }
}
