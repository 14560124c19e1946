// Stand-in for the core-library desugaring runtime (j$): Spliterator converter.
package j$.util;

public final class Spliterator$Wrapper {
    public static java.util.Spliterator convert(Spliterator from) { return from; }
}
