package net.syrevia.secretdiarylib.model;

/**
 * An item floating over the post at a position, with its scale and rotation angle.
 */
public abstract class FloatPostBeanItem {

    private float x;
    private float y;
    private float scaleX;
    private float scaleY;
    private float angle;

    public FloatPostBeanItem(float x, float y, float scaleX, float scaleY, float angle) {
        this.x = x;
        this.y = y;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.angle = angle;
    }

    /**
     * Unscaled (1) and unrotated (0).
     */
    public FloatPostBeanItem(float x, float y) {
        this(x, y, 1f, 1f, 0f);
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public float getAngle() {
        return angle;
    }
}
