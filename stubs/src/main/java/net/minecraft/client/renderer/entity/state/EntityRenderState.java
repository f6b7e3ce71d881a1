// Stand-in for Minecraft: what one frame draws of an entity.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public double x;
    public double y;
    public double z;
}
