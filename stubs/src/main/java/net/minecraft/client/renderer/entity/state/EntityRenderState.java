// Stand-in for Minecraft: what an entity renderer extracted from an entity for one frame.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public int id;
    public float boundingBoxWidth;
    public float boundingBoxHeight;
    public float eyeHeight;
    public float ageInTicks;
    public boolean isInvisible;
}
