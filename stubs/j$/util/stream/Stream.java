// Stand-in for the core-library desugaring runtime (j$): the stream type Stream$Wrapper adapts.
package j$.util.stream;

import j$.util.Optional;
import j$.util.Spliterator;
import j$.util.function.BiConsumer;
import j$.util.function.BiFunction;
import j$.util.function.BinaryOperator;
import j$.util.function.Consumer;
import j$.util.function.Function;
import j$.util.function.IntFunction;
import j$.util.function.Predicate;
import j$.util.function.Supplier;
import j$.util.function.ToDoubleFunction;
import j$.util.function.ToIntFunction;
import j$.util.function.ToLongFunction;

import java.util.Comparator;
import java.util.Iterator;

public interface Stream {
    boolean allMatch(Predicate p);
    boolean anyMatch(Predicate p);
    boolean noneMatch(Predicate p);
    void close();
    Object collect(Supplier supplier, BiConsumer accumulator, BiConsumer combiner);
    Object collect(Collector collector);
    long count();
    Stream distinct();
    Stream filter(Predicate predicate);
    Stream flatMap(Function mapper);
    Stream limit(long maxSize);
    Stream map(Function mapper);
    Stream peek(Consumer action);
    Stream skip(long n);
    Stream sorted();
    Stream sorted(Comparator comparator);
    Optional findAny();
    Optional findFirst();
    Optional max(Comparator comparator);
    Optional min(Comparator comparator);
    DoubleStream flatMapToDouble(Function mapper);
    IntStream flatMapToInt(Function mapper);
    LongStream flatMapToLong(Function mapper);
    DoubleStream mapToDouble(ToDoubleFunction mapper);
    IntStream mapToInt(ToIntFunction mapper);
    LongStream mapToLong(ToLongFunction mapper);
    void forEach(Consumer consumer);
    void forEachOrdered(Consumer consumer);
    boolean isParallel();
    Iterator iterator();
    BaseStream onClose(Runnable closeHandler);
    BaseStream parallel();
    BaseStream sequential();
    BaseStream unordered();
    Object reduce(Object identity, BiFunction accumulator, BinaryOperator combiner);
    Object reduce(Object identity, BinaryOperator accumulator);
    Optional reduce(BinaryOperator accumulator);
    Spliterator spliterator();
    Object[] toArray();
    Object[] toArray(IntFunction generator);
}
