package welroren.secsignersigg;

import java.awt.Shape;

public class PathState implements Cloneable {

    public PathState() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void appendRect(float f, float f2, float f3, float f4) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void clear() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public PathState clone() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void closePath() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public Shape createShape(double[][] dArrays, boolean flag, boolean flag2) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void curveTo(float f, float f2, float f3, float f4, float f5, float f6) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void curveToV(float f, float f2, float f3, float f4) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void curveToY(float f, float f2, float f3, float f4) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean isClipping() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void lineTo(float f, float f2) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void moveTo(float f, float f2) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void setClipping(boolean flag) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void setWindingRule(int i) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public Shape toShape() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
