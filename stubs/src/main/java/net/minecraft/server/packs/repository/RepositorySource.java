// Stand-in for Minecraft: hands the repository its packs on every reload.
package net.minecraft.server.packs.repository;

import java.util.function.Consumer;

@FunctionalInterface
public interface RepositorySource {
    void loadPacks(Consumer<Pack> packConsumer);
}
