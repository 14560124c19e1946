// Stand-in for the core-library desugaring runtime (j$): converts java.util.function.BinaryOperator.
package j$.util.function;

public final class BinaryOperator$VivifiedWrapper {
    public static BinaryOperator convert(java.util.function.BinaryOperator from) {
        return from == null ? null : from::apply;
    }
}
