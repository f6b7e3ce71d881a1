// Stand-in for Minecraft: a named GPU pipeline.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {
}
