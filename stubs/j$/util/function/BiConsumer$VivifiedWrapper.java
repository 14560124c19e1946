// Stand-in for the core-library desugaring runtime (j$): converts java.util.function.BiConsumer.
package j$.util.function;

public final class BiConsumer$VivifiedWrapper {
    public static BiConsumer convert(java.util.function.BiConsumer from) {
        return from == null ? null : from::accept;
    }
}
