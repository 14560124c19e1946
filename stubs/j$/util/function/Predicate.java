// Stand-in for the core-library desugaring runtime (j$): functional type.
package j$.util.function;

public interface Predicate extends java.util.function.Predicate {
}
