// Stand-in for Minecraft: the render pipelines the mod draws with; only their names are kept.
package net.minecraft.client.renderer;

public final class RenderPipelines {
    public static final Pipeline GUI_TEXTURED = new Pipeline("gui_textured");

    private RenderPipelines() {
    }

    public record Pipeline(String name) {
    }
}
