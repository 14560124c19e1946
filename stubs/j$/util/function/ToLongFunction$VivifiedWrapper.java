// Stand-in for the core-library desugaring runtime (j$): converts java.util.function.ToLongFunction.
package j$.util.function;

public final class ToLongFunction$VivifiedWrapper {
    public static ToLongFunction convert(java.util.function.ToLongFunction from) {
        return from == null ? null : from::applyAsLong;
    }
}
