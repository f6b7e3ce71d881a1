// Stand-in for Minecraft: what one frame draws of an entity.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public int id;
    public double x;
    public double y;
    public double z;
    public float boundingBoxWidth;
    public float boundingBoxHeight;
    public float eyeHeight;
    public float ageInTicks;
    public boolean isInvisible;
}
