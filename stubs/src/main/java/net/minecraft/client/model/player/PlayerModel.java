// Stand-in for Minecraft: the player model, a head, a body and two arms on their pivots.
package net.minecraft.client.model.player;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.HumanoidArm;

public class PlayerModel extends Model {
    public final ModelPart head;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;

    /**
     * Legs and the outer skin layers are missing, unlike Minecraft's player model.
     */
    public PlayerModel() {
        super(humanoid(), RenderTypes::entityCutout);
        this.head = root.getChild("head");
        this.body = root.getChild("body");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
    }

    private static ModelPart humanoid() {
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        parts.put("head", part(-4, -8, -4, 8, 8, 8, 0, 0));
        parts.put("body", part(-4, 0, -2, 8, 12, 4, 0, 0));
        parts.put("right_arm", part(-3, -2, -2, 4, 12, 4, -5, 2));
        parts.put("left_arm", part(-1, -2, -2, 4, 12, 4, 5, 2));
        return new ModelPart(List.of(), parts);
    }

    private static ModelPart part(float x, float y, float z, float w, float h, float d, float pivotX, float pivotY) {
        ModelPart part = new ModelPart(List.of(new ModelPart.Cube(0, 0, x, y, z, w, h, d, 0, 0, 0, false, 64, 64,
                EnumSet.allOf(Direction.class))), Map.of());
        part.x = pivotX;
        part.y = pivotY;
        return part;
    }

    public void translateToHand(AvatarRenderState state, HumanoidArm arm, PoseStack poseStack) {
        root.translateAndRotate(poseStack);
        (arm == HumanoidArm.RIGHT ? rightArm : leftArm).translateAndRotate(poseStack);
    }
}
