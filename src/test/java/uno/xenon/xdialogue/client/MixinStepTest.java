package uno.xenon.xdialogue.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.function.Function;

import host.Launch;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MixinStepTest {
    @TempDir
    Path gameDir;

    /** CameraMixin makes the host's Camera a CameraAccess; a config whose classes are missing is skipped. */
    @Test
    void cameraMixinAppliesAndMissingConfigIsSkipped() throws Exception {
        Function<String, String> client = Launch.start(gameDir);
        String start = client.apply("");
        assertTrue(start.contains("mixin config xdialogue.mixins.json"), start);
        assertTrue(start.contains("mixin config skipped, not in the build: xmenu.mixins.json"), start);
        ClassLoader loader = client.getClass().getClassLoader();
        Class<?> access = loader.loadClass("uno.xenon.xdialogue.client.access.CameraAccess");
        Object camera = loader.loadClass("net.minecraft.client.Camera").getConstructor().newInstance();
        access.getMethod("xdialogue$setPose", double.class, double.class, double.class, float.class, float.class)
                .invoke(camera, 1.0D, 2.0D, 3.0D, 90.0F, 10.0F);
        assertEquals(90.0F, camera.getClass().getMethod("yRot").invoke(camera));
        client.apply("join");
        assertTrue(client.apply("frame").contains("camera 0.00,1.62,0.00 yaw 0.0 pitch 0.0 fov 70.0"));
        // A second client in the same JVM gets the mixin too.
        ClassLoader second = Launch.start(gameDir).getClass().getClassLoader();
        assertTrue(second.loadClass("uno.xenon.xdialogue.client.access.CameraAccess")
                .isAssignableFrom(second.loadClass("net.minecraft.client.Camera")));
    }
}
