// Stand-in for the core-library desugaring runtime (j$): DoubleStream converter.
package j$.util.stream;

public final class DoubleStream$Wrapper {
    public static java.util.stream.DoubleStream convert(DoubleStream from) { return from; }
}
