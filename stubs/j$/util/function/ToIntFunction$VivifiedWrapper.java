// Stand-in for the core-library desugaring runtime (j$): converts java.util.function.ToIntFunction.
package j$.util.function;

public final class ToIntFunction$VivifiedWrapper {
    public static ToIntFunction convert(java.util.function.ToIntFunction from) {
        return from == null ? null : from::applyAsInt;
    }
}
