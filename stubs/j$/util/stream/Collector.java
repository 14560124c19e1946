// Stand-in for the core-library desugaring runtime (j$): collector type.
package j$.util.stream;

public interface Collector extends java.util.stream.Collector {
}
