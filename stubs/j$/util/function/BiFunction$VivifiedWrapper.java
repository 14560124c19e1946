// Stand-in for the core-library desugaring runtime (j$): converts java.util.function.BiFunction.
package j$.util.function;

public final class BiFunction$VivifiedWrapper {
    public static BiFunction convert(java.util.function.BiFunction from) {
        return from == null ? null : from::apply;
    }
}
