// Stand-in for the core-library desugaring runtime (j$): LongStream converter.
package j$.util.stream;

public final class LongStream$Wrapper {
    public static java.util.stream.LongStream convert(LongStream from) { return from; }
}
