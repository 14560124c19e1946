// Stand-in for the core-library desugaring runtime (j$): stream type.
package j$.util.stream;

public interface DoubleStream extends java.util.stream.DoubleStream {
}
