// Stand-in for the core-library desugaring runtime (j$): converts java.util.function.Predicate.
package j$.util.function;

public final class Predicate$VivifiedWrapper {
    public static Predicate convert(java.util.function.Predicate from) {
        return from == null ? null : from::test;
    }
}
