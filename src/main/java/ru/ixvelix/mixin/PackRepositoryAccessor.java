/*
 * Mixin accessor that exposes the private sources set of PackRepository, so callers can reach its
 * repository sources through xcore$getSources.
 */
package ru.ixvelix.mixin;

import java.util.Set;

import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.RepositorySource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PackRepository.class)
public interface PackRepositoryAccessor {
    @Accessor("sources")
    Set<RepositorySource> xcore$getSources();
}
