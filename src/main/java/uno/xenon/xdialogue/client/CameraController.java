/*
 * Drives a timed, eased camera override for dialogue frames. applyFrame reads the frame's "camera"
 * object and starts a blend from the pose now on screen toward a target pose. end, or a frame
 * whose camera is disabled, starts a blend back to the player's eyes. apply writes the
 * interpolated pose into the game Camera each time it is called. All state is static, so one blend
 * runs at a time, and a new frame starts from the mid-blend pose instead of jumping. A target is
 * either absolute or an offset in an NPC's head frame, and an NPC-relative target is re-resolved
 * on every apply so it follows the entity.
 */
package uno.xenon.xdialogue.client;

import com.google.gson.JsonObject;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import uno.xenon.xdialogue.client.access.CameraAccess;

public final class CameraController {
    /**
     * Endpoints of the current blend; both are null after reset, and interpolated() falls back
     * when either is missing.
     */
    private static Pose from;
    private static Pose to;
    /**
     * Milliseconds from System.currentTimeMillis; progress() derives the blend fraction from these
     * two.
     */
    private static long started;
    private static long duration;
    /**
     * active means the override is applied at all; returning means blending back to the player,
     * and apply resets once that blend completes.
     */
    private static boolean active;
    private static boolean returning;
    /**
     * Deep copies, so later edits to the packet's objects cannot change the stored target.
     */
    private static JsonObject activeFrame;
    private static JsonObject activeCamera;
    private static boolean npcRelative;

    private CameraController() {}

    public static void applyFrame(JsonObject frame) {
        JsonObject camera = JsonUtil.obj(frame, "camera");
        // When the camera is disabled, only a forward blend that is running switches to a return;
        // a return already in progress keeps its timing, and an inactive controller stays
        // inactive.
        if (!JsonUtil.bool(camera, "enabled", false)) {
            if (active && !returning) {
                from = interpolated();
                to = currentPose();
                // Defaults to 450 ms; a negative value is clamped to 0, which makes progress()
                // report 1 at once.
                duration = Math.max(0, JsonUtil.lng(camera, "return-duration-ms", 450));
                started = System.currentTimeMillis();
                returning = true;
            }
            return;
        }
        Pose current = currentPose();
        // Sampled before from/to are overwritten, because interpolated() reads them.
        Pose previous = active ? interpolated() : current;
        activeFrame = frame.deepCopy();
        activeCamera = camera.deepCopy();
        npcRelative = isNpcRelative(activeCamera);
        from = previous;
        // resolveTarget relies on activeFrame, activeCamera and npcRelative being set above; a
        // null result (no level or no entity) falls back to the player's current pose.
        Pose resolved = resolveTarget();
        to = resolved == null ? current : resolved;
        duration = Math.max(0, JsonUtil.lng(camera, "duration-ms", 900));
        started = System.currentTimeMillis();
        active = true;
        returning = false;
    }

    public static void end(JsonObject previousFrame) {
        // Does nothing unless an override is active; a null frame becomes an empty object, so the
        // 450 ms default return duration applies.
        if (!active) return;
        JsonObject camera = previousFrame == null ? new JsonObject() : JsonUtil.obj(previousFrame, "camera");
        from = interpolated();
        to = currentPose();
        duration = Math.max(0, JsonUtil.lng(camera, "return-duration-ms", 450));
        started = System.currentTimeMillis();
        returning = true;
    }

    public static void apply(Camera camera) {
        if (!active) return;
        // While returning, the target tracks the player's live eye pose so the blend lands where
        // the player is now; in NPC mode the last target is kept if the entity cannot be resolved.
        if (returning) to = currentPose();
        else if (npcRelative) {
            Pose resolved = resolveTarget();
            if (resolved != null) to = resolved;
        }
        Pose p = interpolated();
        ((CameraAccess) camera).xdialogue$setPose(p.x, p.y, p.z, p.yaw, p.pitch);
        // Only a finished return clears state; a finished forward blend keeps holding its target
        // until end or reset.
        if (returning && progress() >= 1.0D) reset();
    }

    public static void reset() {
        active = returning = npcRelative = false;
        activeFrame = activeCamera = null;
        from = to = null;
    }

    private static boolean isNpcRelative(JsonObject camera) {
        // Trimmed and lower-cased, so " NPC-Relative " matches; any other value counts as
        // absolute.
        String mode = JsonUtil.str(camera, "mode", "absolute").trim().toLowerCase();
        return mode.equals("npc-relative") || mode.equals("npc_relative") || mode.equals("relative-npc") || mode.equals("relative_npc");
    }

    private static Pose resolveTarget() {
        // Returns null when there is no level, the frame has no npc-entity-id, or no entity has
        // that id.
        if (!npcRelative || activeCamera == null || activeFrame == null) return absoluteTarget();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !activeFrame.has("npc-entity-id")) return null;
        Entity entity = mc.level.getEntity(JsonUtil.integer(activeFrame, "npc-entity-id", Integer.MIN_VALUE));
        if (entity == null) return null;

        float headYaw = NpcFreezeController.visualHeadYaw(entity);
        float headPitch = NpcFreezeController.visualPitch(entity);
        Vec3 eye = NpcFreezeController.visualEyePosition(entity);

        // Forward vector in the game's angle convention: yaw 0, pitch 0 gives (0, 0, 1); yaw 90
        // gives (-1, 0, 0); a positive pitch makes fy negative.
        double yaw = Math.toRadians(headYaw);
        double pitch = Math.toRadians(headPitch);
        double cosPitch = Math.cos(pitch);
        double fx = -Math.sin(yaw) * cosPitch;
        double fy = -Math.sin(pitch);
        double fz = Math.cos(yaw) * cosPitch;

        // Horizontal axis perpendicular to forward; it is (1, 0, 0) at yaw 0.
        double rx = Math.cos(yaw);
        double ry = 0.0D;
        double rz = Math.sin(yaw);

        // u = f × r; at yaw 0, pitch 0 this is (0·0 − 1·0, 1·1 − 0·0, 0·0 − 0·1) = (0, 1, 0), so
        // oy lifts the camera.
        double ux = fy * rz - fz * ry;
        double uy = fz * rx - fx * rz;
        double uz = fx * ry - fy * rx;

        // Offsets are taken along r, u and f from the NPC's eye; for example, z = 2 at yaw 0 and
        // pitch 0 places the camera 2 blocks along +z.
        double ox = JsonUtil.dbl(activeCamera, "x", 0.0D);
        double oy = JsonUtil.dbl(activeCamera, "y", 0.0D);
        double oz = JsonUtil.dbl(activeCamera, "z", 0.0D);
        double x = eye.x + rx * ox + ux * oy + fx * oz;
        double y = eye.y + ry * ox + uy * oy + fy * oz;
        double z = eye.z + rz * ox + uz * oy + fz * oz;
        // Yaw and pitch in this mode are added to the head angles, not used as absolute angles.
        float finalYaw = headYaw + JsonUtil.flt(activeCamera, "yaw", 0.0F);
        float finalPitch = headPitch + JsonUtil.flt(activeCamera, "pitch", 0.0F);
        return new Pose(x, y, z, finalYaw, finalPitch);
    }

    private static Pose absoluteTarget() {
        Pose current = currentPose();
        if (activeCamera == null) return current;
        // Each coordinate and angle the camera object does not give falls back to the player's
        // current value.
        return new Pose(
            JsonUtil.dbl(activeCamera, "x", current.x),
            JsonUtil.dbl(activeCamera, "y", current.y),
            JsonUtil.dbl(activeCamera, "z", current.z),
            JsonUtil.flt(activeCamera, "yaw", current.yaw),
            JsonUtil.flt(activeCamera, "pitch", current.pitch)
        );
    }

    private static Pose currentPose() {
        Minecraft mc = Minecraft.getInstance();
        // Without a player the pose falls back to the origin with zero angles.
        if (mc.player == null) return new Pose(0, 0, 0, 0, 0);
        Vec3 eye = mc.player.getEyePosition();
        return new Pose(eye.x, eye.y, eye.z, mc.player.getYRot(), mc.player.getXRot());
    }

    private static Pose interpolated() {
        if (from == null) return to == null ? currentPose() : to;
        if (to == null) return from;
        double t = progress();
        // Smoothstep easing: t = 0.25 becomes 0.0625 × 2.5 = 0.15625, while 0.5 stays 0.5, so
        // motion eases in and out.
        t = t * t * (3.0D - 2.0D * t);
        // Yaw takes the shortest turn; pitch is interpolated linearly.
        float yaw = lerpAngle(from.yaw, to.yaw, (float) t);
        return new Pose(
            lerp(from.x, to.x, t),
            lerp(from.y, to.y, t),
            lerp(from.z, to.z, t),
            yaw,
            (float) lerp(from.pitch, to.pitch, t)
        );
    }

    private static double progress() {
        if (duration <= 0) return 1.0D;
        // Clamped to [0, 1], so clock readings before the start or after the end stay bounded.
        return Math.min(1.0D, Math.max(0.0D, (double)(System.currentTimeMillis() - started) / duration));
    }

    private static double lerp(double a, double b, double t) { return a + (b - a) * t; }
    private static float lerpAngle(float a, float b, float t) {
        // The remainder lies in [-180, 180]: going from 350 to 10 gives −340 → 20, so yaw sweeps
        // 350→370 rather than turning back 340°; the result is not wrapped.
        float d = (float)Math.IEEEremainder(b - a, 360.0D);
        return a + d * t;
    }

    private record Pose(double x, double y, double z, float yaw, float pitch) {}
}
