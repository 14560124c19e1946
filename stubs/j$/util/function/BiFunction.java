// Stand-in for the core-library desugaring runtime (j$): functional type.
package j$.util.function;

public interface BiFunction extends java.util.function.BiFunction {
}
