// Stand-in for the core-library desugaring runtime (j$): converts java.util.function.Supplier.
package j$.util.function;

public final class Supplier$VivifiedWrapper {
    public static Supplier convert(java.util.function.Supplier from) {
        return from == null ? null : from::get;
    }
}
