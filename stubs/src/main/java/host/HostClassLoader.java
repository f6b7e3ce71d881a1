// Stand-in for Fabric Loader's class loader: defines the game and the mods (this one, the Flashback stand-in), so every class is loaded here.
package host;

import java.io.IOException;
import java.io.InputStream;

import host.mixin.MixinHost;

public class HostClassLoader extends ClassLoader {
    private static final String[] OWN = {"net.minecraft.", "com.mojang.", "net.fabricmc.api.", "net.fabricmc.fabric.",
            "net.fabricmc.loader.", "org.lwjgl.", "com.moulberry.", "host.", "dev.", "echo.", "ru.", "uno."};

    static {
        registerAsParallelCapable();
    }

    private final ClassLoader parent;

    public HostClassLoader(ClassLoader parent) {
        super(parent);
        this.parent = parent;
        MixinHost.use(this, this::classBytes);
    }

    private static boolean own(String name) {
        if (name.equals(Launch.class.getName()) || name.equals(HostClassLoader.class.getName()) || name.startsWith("host.mixin.")) {
            return false;
        }
        for (String prefix : OWN) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!own(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes = classBytes(name);
                if (bytes == null) {
                    throw new ClassNotFoundException(name);
                }
                bytes = transform(name, bytes);
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    /** The class file as the build wrote it, or null. */
    public byte[] classBytes(String name) {
        try (InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    /** Hands the class to Mixin's transformer, as Fabric Loader does. */
    protected byte[] transform(String name, byte[] bytes) {
        return MixinHost.transform(name, bytes);
    }
}
