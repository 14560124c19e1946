// Stand-in for the core-library desugaring runtime (j$): converts java.util.function.Function.
package j$.util.function;

public final class Function$VivifiedWrapper {
    public static Function convert(java.util.function.Function from) {
        return from == null ? null : from::apply;
    }
}
