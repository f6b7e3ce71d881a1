// Stand-in for Minecraft: a pack read from a zip file.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.server.packs.repository.Pack;

public final class FilePackResources {
    private FilePackResources() {
    }

    public static final class FileResourcesSupplier implements Pack.ResourcesSupplier {
        private final Path file;

        public FileResourcesSupplier(Path file) {
            this.file = file;
        }

        @Override
        public byte[] readRoot(String name) throws IOException {
            try (ZipFile zip = new ZipFile(file.toFile())) {
                ZipEntry entry = zip.getEntry(name);
                if (entry == null) {
                    return null;
                }
                try (InputStream in = zip.getInputStream(entry)) {
                    return in.readAllBytes();
                }
            }
        }
    }
}
