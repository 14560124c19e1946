// Stand-in for the core-library desugaring runtime (j$): IntStream converter.
package j$.util.stream;

public final class IntStream$Wrapper {
    public static java.util.stream.IntStream convert(IntStream from) { return from; }
}
