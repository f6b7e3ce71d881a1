/*
 * Mixin into Minecraft's Camera that hands the camera to CameraController at the end of every
 * update and passes the computed field of view through DialogueFovController. Because the pose
 * hook runs after vanilla has positioned the camera, a pose set there replaces the vanilla one for
 * that update. Implementing CameraAccess exposes the shadowed protected setters, so other code can
 * cast a Camera to that interface and move it.
 */
package uno.xenon.xdialogue.client.mixin.impl;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import uno.xenon.xdialogue.client.CameraController;
import uno.xenon.xdialogue.client.DialogueFovController;
import uno.xenon.xdialogue.client.access.CameraAccess;

@Mixin(Camera.class)
public abstract class CameraMixin implements CameraAccess {
    @Shadow
    protected abstract void setPosition(double x, double y, double z);

    @Shadow
    protected abstract void setRotation(float yaw, float pitch);

    @Inject(method = "update", at = @At("TAIL"))
    private void xdialogue$afterUpdate(CallbackInfo ci) {
        CameraController.apply((Camera) (Object) this);
    }

    @Inject(method = "calculateFov", at = @At("RETURN"), cancellable = true)
    private void xdialogue$applyDialogueFov(float partialTicks, CallbackInfoReturnable<Float> cir) {
        cir.setReturnValue(DialogueFovController.overrideOrVanilla(cir.getReturnValue()));
    }

    @Override
    public void xdialogue$setPose(double x, double y, double z, float yaw, float pitch) {
        this.setPosition(x, y, z);
        this.setRotation(yaw, pitch);
    }
}
