// Stand-in for the core-library desugaring runtime (j$): converts java.util.function.Consumer.
package j$.util.function;

public final class Consumer$VivifiedWrapper {
    public static Consumer convert(java.util.function.Consumer from) {
        return from == null ? null : from::accept;
    }
}
