// Stand-in for the core-library desugaring runtime (j$): functional type.
package j$.util.function;

public interface BinaryOperator extends java.util.function.BinaryOperator {
}
