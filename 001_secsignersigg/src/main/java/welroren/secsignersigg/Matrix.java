package welroren.secsignersigg;

public class Matrix implements Cloneable {

    public double[][] values;

    public Matrix(double[][] dArrays) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public Matrix(float[][] fArrays) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public static Matrix concat(Matrix matrix, Matrix matrix2) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public static Matrix create(int i) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public static Matrix identity(int i) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public static double[][] multiply(double[][] dArrays, double[][] dArrays2) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public static float[][] multiplyFloat(float[][] fArrays, float[][] fArrays2) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public Matrix clone() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
