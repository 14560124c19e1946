// Stand-in for the core-library desugaring runtime (j$): Optional converter.
package j$.util;

public final class Objects {
    public static java.util.Optional convert(Optional from) {
        return from == null ? null : java.util.Optional.ofNullable(from.value);
    }
}
