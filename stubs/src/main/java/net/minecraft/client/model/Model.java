// Stand-in for Minecraft: a model is a tree of parts and the render type its texture is drawn with.
package net.minecraft.client.model;

import java.util.function.Function;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

public abstract class Model {
    protected final ModelPart root;
    private final Function<Identifier, RenderType> renderType;

    protected Model(ModelPart root, Function<Identifier, RenderType> renderType) {
        this.root = root;
        this.renderType = renderType;
    }

    public ModelPart root() {
        return root;
    }

    public RenderType renderType(Identifier texture) {
        return renderType.apply(texture);
    }

    public static class Simple extends Model {
        public Simple(ModelPart root, Function<Identifier, RenderType> renderType) {
            super(root, renderType);
        }
    }
}
