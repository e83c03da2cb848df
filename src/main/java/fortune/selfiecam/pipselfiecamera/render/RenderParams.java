package fortune.selfiecam.pipselfiecamera.render;

/**
 * Settings for the camera renderer: the blur radius of the live background.
 */
public class RenderParams {
    public float blurRadius;

    public RenderParams(float blurRadius) {
        this.blurRadius = blurRadius;
    }
}
