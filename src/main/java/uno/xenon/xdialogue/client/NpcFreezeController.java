package uno.xenon.xdialogue.client;

import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side NPC visual controller.
 *
 * <p>While a dialogue is open the NPC is shown frozen at its starting position,
 * turned towards the local player, and its live states are buffered. When the
 * dialogue ends the buffered states are played back with a delay, so the NPC
 * resumes from where it was frozen instead of snapping to its live position.</p>
 */
public final class NpcFreezeController {
  private enum Mode {
    FROZEN,
    DELAYED_PLAYBACK
  }

  /**
   * A session whose entity has been absent for more than 100 consecutive client ticks is dropped.
   * Any tick that finds the entity resets the count.
   */
  private static final int MISSING_ENTITY_GRACE_TICKS = 100;

  private NpcFreezeController() {
  }

  /**
   * Sessions are keyed by entity id. One outlives its dialogue while it plays back, so several can
   * exist at once.
   */
  private static final Map<Integer, Session> sessions = new HashMap<>();
  /**
   * The NPC of the current dialogue, or null when no dialogue is open.
   */
  private static Integer dialogueEntityId;

  /**
   * Freezes the NPC named in the frame. A session that is already playing back
   * keeps its buffer and is frozen again at its current visual state; a
   * different NPC that was frozen switches to delayed playback.
   */
  public static void begin(JsonObject frame) {
    if (frame == null || !frame.has("npc-entity-id")) return;
    int entityId = JsonUtil.integer(frame, "npc-entity-id", Integer.MIN_VALUE);
    // Integer.MIN_VALUE marks a missing or unreadable id, so an NPC with exactly that id is never
    // frozen.
    if (entityId == Integer.MIN_VALUE) return;
    String entityUuid = JsonUtil.str(frame, "npc-entity-uuid", "");

    Minecraft mc = Minecraft.getInstance();
    Entity entity = mc.level == null ? null : mc.level.getEntity(entityId);

    // A repeated begin for an NPC that is still frozen only refreshes the uuid. The frozen pose
    // and the buffer stay as they are.
    if (dialogueEntityId != null && dialogueEntityId == entityId) {
      Session existing = sessions.get(entityId);
      if (existing != null && existing.mode == Mode.FROZEN) {
        existing.entityUuid = entityUuid;
        return;
      }
    }

    if (dialogueEntityId != null && dialogueEntityId != entityId) {
      Session previous = sessions.get(dialogueEntityId);
      if (previous != null && previous.mode == Mode.FROZEN) {
        previous.mode = Mode.DELAYED_PLAYBACK;
      }
    }

    Session s = sessions.get(entityId);
    if (s == null) {
      Snapshot start = entity == null
        ? null
        : Snapshot.from(entity);
      s = new Session(entityId, entityUuid, start);
      sessions.put(entityId, s);
    } else {
      s.entityUuid = entityUuid;
      // Re-freezing starts from the pose currently shown, so the NPC does not jump. previousVisual
      // equals it, so there is no blend from the old pose.
      s.frozen = s.visual != null
        ? s.visual
        : entity == null ? null : Snapshot.from(entity);
      s.previousVisual = s.frozen;
      s.visual = s.frozen;
      s.mode = Mode.FROZEN;
    }

    dialogueEntityId = entityId;
  }

  /**
   * While frozen each tick appends the live state, so the buffer grows by one per tick. During
   * playback it adds one and takes two, so the NPC catches up with its live state and the session
   * is dropped.
   */
  public static void tick(Minecraft mc) {
    if (sessions.isEmpty() || mc.level == null) return;

    Iterator<Map.Entry<Integer, Session>> iterator = sessions.entrySet().iterator();
    while (iterator.hasNext()) {
      Session s = iterator.next().getValue();
      Entity entity = mc.level.getEntity(s.entityId);
      if (entity == null) {
        if (++s.missingTicks > MISSING_ENTITY_GRACE_TICKS) {
          if (dialogueEntityId != null && dialogueEntityId == s.entityId) dialogueEntityId = null;
          iterator.remove();
        }
        continue;
      }
      s.missingTicks = 0;

      Snapshot live = Snapshot.from(entity);
      // A session created while the entity was not loaded has no pose yet, so the first live state
      // seeds all three.
      if (s.visual == null) {
        s.visual = live;
        s.previousVisual = live;
        s.frozen = live;
      }

      if (s.mode == Mode.FROZEN) {
        s.buffer.addLast(live);
        // previousVisual is shifted before visual is replaced, so rendering blends across exactly
        // the last tick.
        s.previousVisual = s.visual;
        // Facing is recomputed every tick from the fixed frozen pose, so the NPC follows the
        // player without moving.
        s.visual = faceLocalPlayer(s.frozen, entity, mc.player);
      } else {
        s.buffer.addLast(live);
        s.previousVisual = s.visual;
        // Two states are taken per tick, so the delay shrinks by one tick each tick.
        s.buffer.pollFirst();
        Snapshot next = s.buffer.pollFirst();
        // With an empty buffer the live state is shown directly.
        s.visual = next != null ? next : live;
        // Caught up with the live state, the session ends.
        if (s.buffer.isEmpty()) iterator.remove();
      }
    }
  }

  /**
   * Ends the current dialogue. A frozen NPC switches to delayed playback of its
   * buffered states; with nothing buffered its session is dropped.
   */
  public static void endDialogue() {
    if (dialogueEntityId == null) return;
    Session s = sessions.get(dialogueEntityId);
    int endedEntityId = dialogueEntityId;
    dialogueEntityId = null;
    if (s == null || s.mode != Mode.FROZEN) return;
    // Ending drains the buffered delay instead of freezing forever.
    s.mode = Mode.DELAYED_PLAYBACK;
    // With nothing buffered there is nothing to play back, so the NPC renders live at once.
    if (s.buffer.isEmpty()) sessions.remove(endedEntityId);
  }

  public static void hardReset() {
    dialogueEntityId = null;
    sessions.clear();
  }

  /**
   * Applies the interpolated visual state during level rendering, so the pose
   * moves smoothly between client ticks.
   */
  public static void applyRenderState(Entity entity, EntityRenderState state,
                                      float tickProgress) {
    if (entity == null) return;
    Session s = sessions.get(entity.getId());
    if (s == null || s.visual == null) return;
    Snapshot pose = interpolate(s.previousVisual, s.visual, clamp01(tickProgress));
    state.x = pose.x;
    state.y = pose.y;
    state.z = pose.z;
    if (state instanceof LivingEntityRenderState living) {
      living.bodyRot = pose.bodyYaw;
      // The render state's yRot is head yaw relative to the body, wrapped into [-180, 180).
      living.yRot = wrapDegrees(pose.headYaw - pose.bodyYaw);
      living.xRot = pose.pitch;
      if (s.mode == Mode.FROZEN) {
        // Stop the limb swing while frozen.
        living.walkAnimationSpeed = 0.0f;
      }
    }
  }

  public static boolean hasVisualOverride(int entityId) {
    Session s = sessions.get(entityId);
    return s != null && s.visual != null;
  }

  /**
   * Uses the last tick's pose without tick interpolation, so it can differ from the drawn pose by
   * up to one tick.
   */
  public static Vec3 visualEyePosition(Entity entity) {
    if (entity == null) return Vec3.ZERO;
    Session s = sessions.get(entity.getId());
    if (s == null || s.visual == null) return entity.getEyePosition();
    Snapshot pose = s.visual;
    return new Vec3(pose.x, pose.y + entity.getEyeHeight(), pose.z);
  }

  public static float visualHeadYaw(Entity entity) {
    if (entity == null) return 0f;
    Session s = sessions.get(entity.getId());
    return s == null || s.visual == null ? entity.getYHeadRot() : s.visual.headYaw;
  }

  public static float visualPitch(Entity entity) {
    if (entity == null) return 0f;
    Session s = sessions.get(entity.getId());
    return s == null || s.visual == null ? entity.getXRot() : s.visual.pitch;
  }

  /**
   * Turns the frozen snapshot so that body, head and pitch face the local
   * player's eye. The position stays frozen. If the player's eye is at the
   * NPC's eye, the snapshot is returned unchanged.
   */
  private static Snapshot faceLocalPlayer(Snapshot base, Entity npc, Player player) {
    if (base == null || npc == null || player == null) return base;
    Vec3 target = player.getEyePosition();
    double sourceX = base.x;
    double sourceY = base.y + npc.getEyeHeight();
    double sourceZ = base.z;
    double dx = target.x - sourceX;
    double dy = target.y - sourceY;
    double dz = target.z - sourceZ;
    double horizontal = Math.sqrt(dx * dx + dz * dz);
    // When the eyes coincide there is no direction to aim at.
    if (horizontal < 1.0e-6 && Math.abs(dy) < 1.0e-6) return base;

    // Yaw 0 faces +Z. A player at dx = 1, dz = 0 gives atan2(-1, 0) = -90°. A player above gives a
    // negative pitch: dy = 1 with horizontal = 1 gives -45°.
    float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
    float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.max(horizontal, 1.0e-6)));
    pitch = Math.max(-90.0f, Math.min(90.0f, pitch));
    // Position remains frozen; body yaw, head yaw and pitch are aimed live.
    return new Snapshot(base.x, base.y, base.z, yaw, yaw, pitch);
  }

  private static Snapshot interpolate(Snapshot a, Snapshot b, float alpha) {
    if (b == null) return a;
    if (a == null) return b;
    return new Snapshot(
      lerp(a.x, b.x, alpha),
      lerp(a.y, b.y, alpha),
      lerp(a.z, b.z, alpha),
      lerpAngle(a.bodyYaw, b.bodyYaw, alpha),
      lerpAngle(a.headYaw, b.headYaw, alpha),
      lerpAngle(a.pitch, b.pitch, alpha)
    );
  }

  private static double lerp(double a, double b, double t) {
    return a + (b - a) * t;
  }

  private static float lerpAngle(float a, float b, float t) {
    // Blends the short way round. a = 170, b = -170 wraps the difference to 20, so the midpoint is
    // 180, not 0.
    return a + wrapDegrees(b - a) * t;
  }

  private static float clamp01(float value) {
    return Math.max(0f, Math.min(1f, value));
  }

  /**
   * Result lies in [-180, 180). For example, 190 becomes -170 and -540 becomes -180.
   */
  private static float wrapDegrees(float value) {
    value %= 360f;
    if (value >= 180f) value -= 360f;
    if (value < -180f) value += 360f;
    return value;
  }

  /**
   * frozen is the anchor pose. previousVisual and visual are the two poses blended at render time.
   * buffer holds live states not yet played back.
   */
  private static final class Session {
    final int entityId;
    String entityUuid;
    final Deque<Snapshot> buffer = new ArrayDeque<>();
    Mode mode = Mode.FROZEN;
    Snapshot frozen;
    Snapshot previousVisual;
    Snapshot visual;
    int missingTicks;

    Session(int entityId, String entityUuid, Snapshot start) {
      this.entityId = entityId;
      this.entityUuid = entityUuid;
      this.frozen = start;
      this.previousVisual = start;
      this.visual = start;
    }
  }

  private record Snapshot(double x, double y, double z, float bodyYaw, float headYaw, float pitch) {
    static Snapshot from(Entity entity) {
      return new Snapshot(
        entity.getX(),
        entity.getY(),
        entity.getZ(),
        entity.getYRot(),
        entity.getYHeadRot(),
        entity.getXRot()
      );
    }
  }
}
