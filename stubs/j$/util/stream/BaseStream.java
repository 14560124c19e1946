// Stand-in for the core-library desugaring runtime (j$): stream type.
package j$.util.stream;

public interface BaseStream extends java.util.stream.BaseStream {
}
