// Stand-in for the core-library desugaring runtime (j$): holds a value, read back as java.util.Optional.
package j$.util;

public final class Optional {
    final Object value;

    private Optional(Object value) { this.value = value; }

    public static Optional ofNullable(Object value) { return new Optional(value); }
}
