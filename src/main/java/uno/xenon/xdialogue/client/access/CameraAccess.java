/*
 * Lets code outside Camera set its position and rotation together.
 */
package uno.xenon.xdialogue.client.access;

public interface CameraAccess {
    void xdialogue$setPose(double x, double y, double z, float yaw, float pitch);
}
