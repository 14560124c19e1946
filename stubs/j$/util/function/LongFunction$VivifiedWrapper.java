// Stand-in for the core-library desugaring runtime (j$): the converter Stream$Wrapper calls for reduce's BinaryOperator.
package j$.util.function;

public final class LongFunction$VivifiedWrapper {
    public static BinaryOperator convert(java.util.function.BinaryOperator from) {
        return from == null ? null : from::apply;
    }
}
