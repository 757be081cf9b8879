package welroren.secsignersigg;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

/**
 * The current path of a content stream in user space (m, l, c, v, y, h, re), its winding rule and
 * whether it is to become a clipping path (W, W*).
 */
public class PathState implements Cloneable {

    private Path2D.Float path = new Path2D.Float();
    /** The last path that {@link #createShape} mapped, as it mapped it. */
    private Shape lastShape;
    /**
     * This is only a flag for the caller; createShape takes its own clipping argument.
     */
    private boolean clipping;

    public PathState() {
    }

    /**
     * Appends a closed rectangle subpath (re).
     */
    public void appendRect(float x, float y, float width, float height) {
        path.moveTo(x, y);
        path.lineTo(x + width, y);
        path.lineTo(x + width, y + height);
        path.lineTo(x, y + height);
        path.closePath();
    }

    /**
     * Ends the path: a new one starts empty.
     */
    public void clear() {
        // The winding rule carries over, so a rule once set stays for later paths until it is set
        // again.
        path = new Path2D.Float(path.getWindingRule());
    }

    @Override
    public PathState clone() {
        try {
            PathState copy = (PathState) super.clone();
            // The path is copied so that drawing on the clone leaves the original alone. lastShape
            // is shared.
            copy.path = (Path2D.Float) path.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Closes the current subpath (h); does nothing on an empty path.
     */
    public void closePath() {
        // Without the guard an empty path would get a close segment, and createShape would no
        // longer return null for it.
        if (path.getCurrentPoint() != null) {
            path.closePath();
        }
    }

    /**
     * Returns the path mapped by the matrix (the CTM, row-vector form), or null when it is empty.
     * A clipping path has its open subpaths closed; with {@code fill} a path that encloses no area
     * gives null, as filling it paints nothing.
     */
    public Shape createShape(double[][] matrix, boolean clipping, boolean fill) {
        if (path.getCurrentPoint() == null) {
            return null;
        }
        if (clipping) {
            // This closes the stored path itself, so it stays closed after this call.
            path.closePath();
        }
        // Row-vector [a b; c d; e f] maps to AffineTransform(a, b, c, d, e, f). For example
        // [[2,0],[0,2],[10,20]] maps (1,1) to (12,22).
        AffineTransform at = new AffineTransform(matrix[0][0], matrix[0][1], matrix[1][0], matrix[1][1], matrix[2][0], matrix[2][1]);
        Shape shape = path.createTransformedShape(at);
        // Kept before the empty check, so toShape still finds a degenerate path that fill
        // rejected.
        lastShape = shape;
        // A path with zero width or height, such as a single horizontal line, has empty bounds.
        if (fill && shape.getBounds2D().isEmpty()) {
            return null;
        }
        return shape;
    }

    public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
        path.curveTo(x1, y1, x2, y2, x3, y3);
    }

    /**
     * Appends a Bezier curve whose first control point is the current point (v).
     */
    public void curveToV(float x2, float y2, float x3, float y3) {
        Point2D p = path.getCurrentPoint();
        path.curveTo((float) p.getX(), (float) p.getY(), x2, y2, x3, y3);
    }

    /**
     * Appends a Bezier curve whose second control point is its end point (y).
     */
    public void curveToY(float x1, float y1, float x3, float y3) {
        // Repeating (x3, y3) as the second control point is the y operator's meaning.
        path.curveTo(x1, y1, x3, y3, x3, y3);
    }

    public boolean isClipping() {
        return clipping;
    }

    public void lineTo(float x, float y) {
        path.lineTo(x, y);
    }

    public void moveTo(float x, float y) {
        path.moveTo(x, y);
    }

    public void setClipping(boolean clipping) {
        this.clipping = clipping;
    }

    /**
     * Sets the winding rule, {@link Path2D#WIND_EVEN_ODD} (0) or {@link Path2D#WIND_NON_ZERO} (1).
     */
    public void setWindingRule(int rule) {
        path.setWindingRule(rule);
    }

    /**
     * Returns a copy of the current path in user space or, when it is empty, the last path as
     * {@link #createShape} mapped it by the CTM (a Type 3 glyph procedure fills its outline and
     * so ends it).
     */
    public Shape toShape() {
        // A clone is returned so the caller cannot change the path being built.
        return path.getCurrentPoint() == null && lastShape != null ? lastShape : (Shape) path.clone();
    }
}
