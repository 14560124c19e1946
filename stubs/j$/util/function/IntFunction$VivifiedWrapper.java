// Stand-in for the core-library desugaring runtime (j$): converts java.util.function.IntFunction.
package j$.util.function;

public final class IntFunction$VivifiedWrapper {
    public static IntFunction convert(java.util.function.IntFunction from) {
        return from == null ? null : from::apply;
    }
}
