// Stand-in for Minecraft: the client; the host sets its connection, level and player and runs its queued tasks.
package net.minecraft.client;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.google.common.collect.ImmutableMultimap;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.PropertyMap;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.player.Player;

public class Minecraft {
    private static Minecraft instance;

    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final Options options = new Options();
    public final GameRenderer gameRenderer = new GameRenderer();
    public ClientLevel level;
    public LocalPlayer player;
    /**
     * A fixed GUI size, where Minecraft takes the window's scaled size.
     */
    public int guiWidth = 480;
    public int guiHeight = 270;
    private ClientPacketListener connection;
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final User user = new User("Player");
    /** An offline account: its id comes from the name, as the local player's. */
    private final GameProfile gameProfile = new GameProfile(Player.offlineUuid(user.getName()), user.getName(),
            new PropertyMap(ImmutableMultimap.of()));
    private final SkinManager skinManager = new SkinManager();
    private EntityRenderDispatcher entityRenderDispatcher;
    private ModelManager modelManager;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final StringBuilder output = new StringBuilder();
    private final ToastManager toastManager = new ToastManager(this);
    /** The built-in "vanilla" pack, selected at the bottom. */
    private final PackRepository resourcePackRepository = new PackRepository(packs -> packs.accept(Pack.readMetaAndCreate(
            new PackLocationInfo("vanilla", Component.literal("Minecraft"), PackSource.BUILT_IN, Optional.empty()),
            name -> name.equals("pack.mcmeta") ? "{\"pack\":{\"description\":\"Minecraft\"}}".getBytes(StandardCharsets.UTF_8) : null,
            PackType.CLIENT_RESOURCES, new PackSelectionConfig(true, Pack.Position.BOTTOM, true))));

    public Minecraft() {
        instance = this;
        resourcePackRepository.reload();
        resourcePackRepository.setSelected(List.of("vanilla"));
    }

    /** Ends the game; the host stops reading commands. */
    public void stop() {
        // Only logs, whereas Minecraft's stop also ends its main loop.
        log("stopped");
    }

    public ToastManager getToastManager() {
        return toastManager;
    }

    public PackRepository getResourcePackRepository() {
        return resourcePackRepository;
    }

    /** Prints the selected packs, bottom to top. */
    public CompletableFuture<Void> reloadResourcePacks() {
        // Only logs and completes at once, whereas Minecraft rebuilds its resources asynchronously
        // and completes the future afterwards.
        log("resource packs reloaded: " + resourcePackRepository.getSelectedPacks());
        return CompletableFuture.completedFuture(null);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public ServerData getCurrentServer() {
        return connection == null ? null : connection.getServerData();
    }

    public User getUser() {
        return user;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public SkinManager getSkinManager() {
        return skinManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    /** Models and entity renderers exist once resources are loaded, after the mods are initialised. */
    public void loadResources() {
        // Until this runs, getModelManager and getEntityRenderDispatcher return null, whereas
        // Minecraft creates both while it starts up.
        modelManager = new ModelManager();
        entityRenderDispatcher = new EntityRenderDispatcher();
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public void execute(Runnable task) {
        // Always queued until runTasks, even on the host thread, whereas Minecraft runs a task at
        // once when called on its own thread outside another task.
        tasks.add(task);
    }

    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    /** Host output: one line of what happened. */
    public synchronized void log(String line) {
        output.append(line).append('\n');
    }

    public synchronized String takeOutput() {
        String text = output.toString();
        output.setLength(0);
        return text;
    }
}
