// Stand-in for Minecraft: the client; the host sets its connection, level and player and runs its queued tasks.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.google.common.collect.ImmutableMultimap;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.PropertyMap;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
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
    public final GameRenderer gameRenderer = new GameRenderer();
    public ClientLevel level;
    public LocalPlayer player;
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

    public Minecraft() {
        instance = this;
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
