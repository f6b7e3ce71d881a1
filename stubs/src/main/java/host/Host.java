// Stand-in for Fabric Loader and Minecraft's main loop: reads fabric.mod.json, starts the mod, runs typed commands.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import host.mixin.MixinHost;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import io.netty.buffer.Unpooled;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

public final class Host implements Function<String, String> {
    public static Path gameDir;
    public static JsonObject modJson;

    private final Minecraft minecraft;
    private int mouseX = -1;
    private int mouseY = -1;

    private static Host current;

    /** Connects as the {@code join} command does (for the game's connect screen). */
    public static void connect(String address) {
        current.join(address);
    }

    public Host(Path gameDir) throws IOException, ReflectiveOperationException {
        current = this;
        Host.gameDir = gameDir;
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (in == null) {
                throw new IOException("fabric.mod.json is not on the class path");
            }
            modJson = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        List<String> mixinLines = new ArrayList<>();
        MixinHost.start(mixinConfigs(mixinLines));
        minecraft = new Minecraft();
        minecraft.log("mod " + modJson.get("id").getAsString() + " " + modJson.get("version").getAsString());
        mixinLines.forEach(minecraft::log);
        // Only client entrypoints run here; Fabric Loader also runs the mod's main entrypoints,
        // before the client ones.
        for (JsonElement entry : modJson.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
            String name = entry.getAsString();
            Class<?> type;
            try {
                type = Class.forName(name, true, Host.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                minecraft.log("entrypoint skipped, not in the build: " + name);
                continue;
            }
            ((ClientModInitializer) type.getConstructor().newInstance()).onInitializeClient();
            minecraft.log("entrypoint " + name);
        }
        minecraft.loadResources();
        for (ClientLifecycleEvents.ClientStarted listener : ClientLifecycleEvents.CLIENT_STARTED.listeners()) {
            listener.onClientStarted(minecraft);
        }
        minecraft.gui.setScreen(new TitleScreen());
        minecraft.runTasks();
    }

    /** The mod's mixin configs whose classes are all in the build; the others are skipped, with a line. */
    private static List<String> mixinConfigs(List<String> lines) throws IOException {
        List<String> configs = new ArrayList<>();
        ClassLoader loader = Host.class.getClassLoader();
        for (JsonElement entry : modJson.getAsJsonArray("mixins")) {
            String name = entry.getAsString();
            JsonObject config;
            try (InputStream in = loader.getResourceAsStream(name)) {
                if (in == null) {
                    lines.add("mixin config skipped, not in the build: " + name);
                    continue;
                }
                config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            List<String> missing = new ArrayList<>();
            for (String side : new String[] {"mixins", "client"}) {
                if (config.has(side)) {
                    for (JsonElement mixin : config.getAsJsonArray(side)) {
                        String className = config.get("package").getAsString() + "." + mixin.getAsString();
                        if (loader.getResource(className.replace('.', '/') + ".class") == null) {
                            missing.add(className);
                        }
                    }
                }
            }
            if (missing.isEmpty()) {
                configs.add(name);
                lines.add("mixin config " + name);
            } else {
                lines.add("mixin config skipped, not in the build: " + name + " " + missing);
            }
        }
        return configs;
    }

    /**
     * A RuntimeException from any command becomes an error line in the output, where an uncaught
     * one in Minecraft's game loop ends in a crash report.
     */
    @Override
    public String apply(String line) {
        String[] args = line.trim().split("\\s+", 3);
        try {
            if (!args[0].isEmpty()) {
                run(args, line.trim());
            }
            minecraft.runTasks();
        } catch (RuntimeException e) {
            minecraft.log("error: " + e);
        }
        return minecraft.takeOutput();
    }

    private void run(String[] args, String line) {
        switch (args[0]) {
            case "join" -> join(args.length > 1 ? args[1] : "localhost");
            case "disconnect" -> disconnect();
            case "recv" -> recv(args[1], args.length > 2 ? args[2] : "");
            case "tick" -> {
                int count = args.length > 1 ? Integer.parseInt(args[1]) : 1;
                for (int i = 0; i < count; i++) {
                    tick();
                }
            }
            case "screen" -> screen();
            case "hud" -> hud();
            case "move" -> move(line.split("\\s+"));
            case "pause" -> minecraft.gui.setScreen(new PauseScreen());
            case "click", "release", "drag", "scroll" -> mouse(args[0], line.split("\\s+"));
            case "key" -> {
                int key = Integer.parseInt(args[1]);
                Screen screen = minecraft.gui.screen();
                if (screen == null) {
                    int pressed = 0;
                    for (KeyMapping mapping : KeyMappingHelper.mappings()) {
                        if (mapping.matches(InputConstants.Type.KEYBOARD, key)) {
                            mapping.click();
                            pressed++;
                        }
                    }
                    minecraft.log("key " + key + ": " + pressed + " key mapping(s) pressed");
                    return;
                }
                // Scancode and modifiers are always 0 here, unlike the real keyboard handler,
                // which passes the pressed key's values.
                boolean handled = screen.keyPressed(new KeyEvent(key, 0, 0));
                minecraft.log("key " + key + (handled ? " handled" : " not handled"));
            }
            case "type" -> {
                Screen screen = minecraft.gui.screen();
                String text = line.substring(line.indexOf("type") + 4).strip();
                boolean handled = screen != null;
                for (int i = 0; handled && i < text.length(); i = text.offsetByCodePoints(i, 1)) {
                    handled = screen.charTyped(new CharacterEvent(text.codePointAt(i), 0));
                }
                minecraft.log("type \"" + text + "\"" + (handled ? " handled" : " not handled"));
            }
            case "pick" -> {
                String path = line.substring(line.indexOf("pick") + 4).strip();
                TinyFileDialogs.pick(path);
                minecraft.log("pick " + path);
            }
            case "sleep" -> {
                try {
                    Thread.sleep(Long.parseLong(args[1]));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                minecraft.log("slept " + args[1] + " ms");
            }
            case "size" -> {
                String[] parts = line.split("\\s+");
                minecraft.guiWidth = Integer.parseInt(parts[1]);
                minecraft.guiHeight = Integer.parseInt(parts[2]);
                if (minecraft.gui.screen() != null) {
                    minecraft.gui.screen().init(minecraft.guiWidth, minecraft.guiHeight);
                }
                minecraft.log("size " + minecraft.guiWidth + "x" + minecraft.guiHeight);
            }
            case "spawn" -> spawn(line.split("\\s+"));
            case "frame" -> frame();
            case "quit" -> minecraft.log("quit");
            default -> minecraft.log("unknown command: " + args[0]);
        }
    }

    private void mouse(String command, String[] parts) {
        mouseX = Integer.parseInt(parts[1]);
        mouseY = Integer.parseInt(parts[2]);
        Screen screen = minecraft.gui.screen();
        String detail;
        boolean handled;
        if (command.equals("scroll")) {
            double amount = Double.parseDouble(parts[3]);
            detail = " amount " + parts[3];
            handled = screen != null && screen.mouseScrolled(mouseX, mouseY, 0, amount);
        } else {
            int buttonAt = command.equals("drag") ? 5 : 3;
            int button = parts.length > buttonAt ? Integer.parseInt(parts[buttonAt]) : 0;
            MouseButtonEvent event = new MouseButtonEvent(mouseX, mouseY, new MouseButtonInfo(button, 0));
            detail = " button " + button;
            handled = screen != null && switch (command) {
                // Clicks are never reported as double clicks here.
                case "click" -> screen.mouseClicked(event, false);
                case "release" -> screen.mouseReleased(event);
                default -> screen.mouseDragged(event, Double.parseDouble(parts[3]), Double.parseDouble(parts[4]));
            };
        }
        minecraft.log(command + " " + mouseX + "," + mouseY + detail + (handled ? " handled" : " not handled"));
    }

    private void join(String address) {
        ClientPacketListener handler = new ClientPacketListener(address);
        for (ClientPlayConnectionEvents.Init listener : ClientPlayConnectionEvents.INIT.listeners()) {
            listener.onPlayInit(handler, minecraft);
        }
        minecraft.setConnection(handler);
        minecraft.level = new ClientLevel();
        minecraft.player = new LocalPlayer();
        minecraft.level.addEntity(minecraft.player);
        minecraft.gui.setScreen(null);
        minecraft.log("joined " + address);
        PacketSender sender = new PacketSender();
        for (ClientPlayConnectionEvents.Join listener : ClientPlayConnectionEvents.JOIN.listeners()) {
            listener.onPlayReady(handler, sender, minecraft);
        }
    }

    /** The local player goes to x y z facing yaw (degrees, 0 looks to +Z). */
    private void move(String[] parts) {
        if (minecraft.player == null) {
            minecraft.log("no player");
            return;
        }
        float yaw = parts.length > 4 ? Float.parseFloat(parts[4]) : 0.0F;
        minecraft.player.moveTo(Double.parseDouble(parts[1]), Double.parseDouble(parts[2]), Double.parseDouble(parts[3]), yaw);
        minecraft.log("move " + minecraft.player.getX() + "," + minecraft.player.getY() + "," + minecraft.player.getZ() + " yaw " + yaw);
    }

    private void disconnect() {
        ClientPacketListener handler = minecraft.getConnection();
        if (handler == null) {
            minecraft.log("not connected");
            return;
        }
        for (ClientPlayConnectionEvents.Disconnect listener : ClientPlayConnectionEvents.DISCONNECT.listeners()) {
            listener.onPlayDisconnect(handler, minecraft);
        }
        minecraft.setConnection(null);
        minecraft.level = null;
        minecraft.player = null;
        minecraft.log("disconnected");
        minecraft.gui.setScreen(null);
    }

    private void recv(String channel, String readable) {
        if (minecraft.getConnection() == null) {
            minecraft.log("not connected");
            return;
        }
        Identifier id = Identifier.parse(channel);
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec = PayloadTypeRegistry.clientboundPlay().codec(id);
        if (codec == null) {
            minecraft.log("recv " + id + ": no payload type registered");
            return;
        }
        CustomPacketPayload payload;
        try {
            payload = codec.decode(new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(Payloads.fromReadable(readable))));
        } catch (RuntimeException e) {
            minecraft.log("recv " + id + ": refused by codec: " + e.getMessage());
            return;
        }
        minecraft.log("recv " + id + (ClientPlayNetworking.receive(payload) ? "" : ": no receiver"));
    }

    /**
     * Only END_CLIENT_TICK listeners fire and the level itself does not tick; Fabric also fires
     * START_CLIENT_TICK at the start of each client tick.
     */
    private void tick() {
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            screen.tick();
        }
        for (ClientTickEvents.EndTick listener : ClientTickEvents.END_CLIENT_TICK.listeners()) {
            listener.onEndTick(minecraft);
        }
        minecraft.runTasks();
    }

    private void hud() {
        if (minecraft.gui.hud.isHidden()) {
            minecraft.log("hud hidden");
            return;
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(minecraft.guiWidth, minecraft.guiHeight);
        minecraft.log("hud");
        for (Map.Entry<Identifier, HudElement> element : HudElementRegistry.elements()) {
            int from = graphics.drawn().size();
            // The delta tracker is fixed at 0 rather than the frame's real partial tick.
            element.getValue().render(graphics, new DeltaTracker(0.0F));
            minecraft.log("  element " + element.getKey());
            graphics.drawn().subList(from, graphics.drawn().size()).forEach(drawn -> minecraft.log("    " + drawn));
        }
    }

    /** Puts a player entity (an NPC) into the level, or moves the one with that id. */
    private void spawn(String[] parts) {
        if (minecraft.level == null) {
            minecraft.log("not connected");
            return;
        }
        int id = Integer.parseInt(parts[1]);
        Entity entity = minecraft.level.getEntity(id);
        if (entity == null) {
            entity = new RemotePlayer(id, parts[2]);
            minecraft.level.addEntity(entity);
        }
        entity.moveTo(Double.parseDouble(parts[3]), Double.parseDouble(parts[4]), Double.parseDouble(parts[5]), entity.getYRot(), entity.getXRot());
        minecraft.log("spawn " + id + " " + parts[2] + " " + entity.getX() + "," + entity.getY() + "," + entity.getZ());
    }

    /**
     * One world frame: the camera follows the player, then every entity's render state is filled (printed for
     * all but the player) and drawn through its renderer and render layers.
     */
    private void frame() {
        if (minecraft.player == null) {
            minecraft.log("no level");
            return;
        }
        Camera camera = minecraft.gameRenderer.mainCamera();
        // Partial tick is fixed at 1, so the camera and entities are taken at their current
        // positions rather than interpolated from the last tick.
        camera.update(minecraft.player, 1.0F);
        float fov = camera.calculateFov(1.0F);
        minecraft.log(String.format(Locale.ROOT, "camera %.2f,%.2f,%.2f yaw %.1f pitch %.1f fov %.1f", camera.position().x,
                camera.position().y, camera.position().z, camera.yRot(), camera.xRot(), fov));
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            EntityRenderState state = dispatcher.extractEntity(entity, 1.0F);
            if (entity != minecraft.player) {
                LivingEntityRenderState living = (LivingEntityRenderState) state;
                minecraft.log(String.format(Locale.ROOT, "entity %d %.2f,%.2f,%.2f body %.1f head %.1f pitch %.1f walk %.2f", entity.getId(),
                        state.x, state.y, state.z, living.bodyRot, living.yRot, living.xRot, living.walkAnimationSpeed));
            }
            dispatcher.submit(state, new PoseStack(), new SubmitNodeCollector(line -> minecraft.log("  " + line)),
                    EntityRenderDispatcher.FULL_BRIGHT);
        }
    }

    private void screen() {
        Screen screen = minecraft.gui.screen();
        if (screen == null) {
            minecraft.log("no screen");
            return;
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(minecraft.guiWidth, minecraft.guiHeight);
        // The mouse position passed is -1,-1 until a click, release, drag or scroll command sets
        // it; the real game passes the actual cursor position.
        screen.extractBackground(graphics, mouseX, mouseY, 0.0F);
        screen.extractRenderState(graphics, mouseX, mouseY, 0.0F);
        minecraft.log("screen " + screen.getClass().getSimpleName());
        graphics.drawn().forEach(line -> minecraft.log("  " + line));
        for (AbstractWidget widget : screen.children()) {
            minecraft.log("  widget " + widget.getClass().getSimpleName() + " " + widget.getX() + "," + widget.getY() + " "
                    + widget.getWidth() + "x" + widget.getHeight() + " \"" + widget.getMessage().getString() + "\"");
        }
    }
}
