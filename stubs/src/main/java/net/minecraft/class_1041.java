// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

/** Window: no real window; a scaled size and a scale factor that can be set. */
public final class class_1041 {
    private int scaledWidth = 960;
    private int scaledHeight = 540;
    private double scaleFactor = 1.0;

    /** getScaledWidth */
    public int method_4486() {
        return scaledWidth;
    }

    /** getScaledHeight */
    public int method_4502() {
        return scaledHeight;
    }

    /** getScaleFactor */
    public double method_4495() {
        return scaleFactor;
    }

    /** getHandle: there is no GLFW window. */
    public long method_4490() {
        return 0L;
    }

    /** Sets the scaled (GUI) size. */
    public void standinSetScaledSize(int width, int height) {
        this.scaledWidth = width;
        this.scaledHeight = height;
    }

    /** Sets the GUI scale; raw cursor coordinates are divided by it. */
    public void standinSetScaleFactor(double scaleFactor) {
        this.scaleFactor = scaleFactor;
    }
}
