package welroren.secsignersigg;

/**
 * A square matrix of doubles. PDF transformation matrices are 3x3 in the row-vector form
 * {@code [a b 0; c d 0; e f 1]}, so {@code multiply(m, ctm)} applies m first and then ctm.
 */
public class Matrix implements Cloneable {

    /**
     * Shared with the caller: the array constructor keeps the given array without copying it.
     */
    public double[][] values;

    public Matrix(double[][] values) {
        this.values = values;
    }

    /**
     * Copies the float values into a new double matrix.
     */
    public Matrix(float[][] values) {
        this.values = new double[values.length][];
        for (int i = 0; i < values.length; i++) {
            this.values[i] = new double[values[i].length];
            for (int j = 0; j < values[i].length; j++) {
                this.values[i][j] = values[i][j];
            }
        }
    }

    /**
     * Returns the product {@code a x b} as a new matrix.
     */
    public static Matrix concat(Matrix a, Matrix b) {
        // concat(m, ctm) maps a point through m first and then through ctm.
        return new Matrix(multiply(a.values, b.values));
    }

    /**
     * Returns an n x n matrix of zeros.
     */
    public static Matrix create(int n) {
        return new Matrix(new double[n][n]);
    }

    /**
     * Returns the n x n identity matrix.
     */
    public static Matrix identity(int n) {
        Matrix m = create(n);
        for (int i = 0; i < n; i++) {
            m.values[i][i] = 1;
        }
        return m;
    }

    /**
     * Returns the product {@code a x b} (rows of a times columns of b) as a new array.
     */
    public static double[][] multiply(double[][] a, double[][] b) {
        // The result has a's rows and b's columns. The inner sum runs over b's rows, so a needs at
        // least that many columns. For example, a point row [x y 1] times a 3x3 matrix gives a 1x3
        // row. An empty b throws.
        double[][] r = new double[a.length][b[0].length];
        for (int i = 0; i < a.length; i++) {
            for (int j = 0; j < b[0].length; j++) {
                double sum = 0;
                for (int k = 0; k < b.length; k++) {
                    sum += a[i][k] * b[k][j];
                }
                r[i][j] = sum;
            }
        }
        return r;
    }

    /**
     * Returns the product {@code a x b} of two float matrices as a new array.
     */
    public static float[][] multiplyFloat(float[][] a, float[][] b) {
        float[][] r = new float[a.length][b[0].length];
        for (int i = 0; i < a.length; i++) {
            for (int j = 0; j < b[0].length; j++) {
                float sum = 0;
                for (int k = 0; k < b.length; k++) {
                    // Sums in float precision, so results can differ slightly from multiply.
                    sum += a[i][k] * b[k][j];
                }
                r[i][j] = sum;
            }
        }
        return r;
    }

    /**
     * Returns a deep copy: the rows are copied too.
     */
    @Override
    public Matrix clone() {
        double[][] copy = new double[values.length][];
        for (int i = 0; i < values.length; i++) {
            // Rows are cloned, so changes to the copy do not reach this matrix.
            copy[i] = values[i].clone();
        }
        return new Matrix(copy);
    }
}
