// Stand-in for the core-library desugaring runtime (j$): spliterator type.
package j$.util;

public interface Spliterator extends java.util.Spliterator {
}
