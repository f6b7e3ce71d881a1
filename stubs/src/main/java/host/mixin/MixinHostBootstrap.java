// Stand-in for Fabric Loader's Mixin service bootstrap: names the host's Mixin service.
package host.mixin;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public final class MixinHostBootstrap implements IMixinServiceBootstrap {
    @Override
    public String getName() {
        return "XCore host";
    }

    @Override
    public String getServiceClassName() {
        return MixinHost.class.getName();
    }

    @Override
    public void bootstrap() {
    }
}
