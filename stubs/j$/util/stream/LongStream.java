// Stand-in for the core-library desugaring runtime (j$): stream type.
package j$.util.stream;

public interface LongStream extends java.util.stream.LongStream {
}
