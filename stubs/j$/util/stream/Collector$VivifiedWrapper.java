// Stand-in for the core-library desugaring runtime (j$): converts java.util.stream.Collector.
package j$.util.stream;

import java.util.Set;

public final class Collector$VivifiedWrapper {
    public static Collector convert(java.util.stream.Collector from) {
        return from == null ? null : new Collector() {
            public java.util.function.Supplier supplier() { return from.supplier(); }
            public java.util.function.BiConsumer accumulator() { return from.accumulator(); }
            public java.util.function.BinaryOperator combiner() { return from.combiner(); }
            public java.util.function.Function finisher() { return from.finisher(); }
            public Set characteristics() { return from.characteristics(); }
        };
    }
}
