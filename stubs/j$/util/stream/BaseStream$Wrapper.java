// Stand-in for the core-library desugaring runtime (j$): BaseStream converter.
package j$.util.stream;

public final class BaseStream$Wrapper {
    public static java.util.stream.BaseStream convert(BaseStream from) { return from; }
}
