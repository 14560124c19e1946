// Stand-in for the core-library desugaring runtime (j$): functional type.
package j$.util.function;

public interface ToIntFunction extends java.util.function.ToIntFunction {
}
