// Stand-in for the maker's unpublished misc.structs package: a pair of two values.
package misc.structs;

public class Pair<A, B> {
    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
