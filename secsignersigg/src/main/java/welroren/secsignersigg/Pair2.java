/*
 * Holds four values of independent types together in final fields, each set once by the
 * constructor.
 */
package welroren.secsignersigg;

/**
 * Four values kept together.
 */
public class Pair2<A, B, C, D> {

    public final A first;
    public final B second;
    public final C third;
    public final D fourth;


    public Pair2(A first, B second, C third, D fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }
}
