// Stand-in for the core-library desugaring runtime (j$): converts java.util.function.ToDoubleFunction.
package j$.util.function;

public final class ToDoubleFunction$VivifiedWrapper {
    public static ToDoubleFunction convert(java.util.function.ToDoubleFunction from) {
        return from == null ? null : from::applyAsDouble;
    }
}
