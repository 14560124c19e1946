package j$.util.stream;

import j$.util.Objects;
import j$.util.Spliterator$Wrapper;
import j$.util.function.BiConsumer$VivifiedWrapper;
import j$.util.function.BiFunction$VivifiedWrapper;
import j$.util.function.BinaryOperator$VivifiedWrapper;
import j$.util.function.Consumer$VivifiedWrapper;
import j$.util.function.Function$VivifiedWrapper;
import j$.util.function.IntFunction$VivifiedWrapper;
import j$.util.function.Predicate$VivifiedWrapper;
import j$.util.function.Supplier$VivifiedWrapper;
import j$.util.function.ToDoubleFunction$VivifiedWrapper;
import j$.util.function.ToIntFunction$VivifiedWrapper;
import j$.util.function.ToLongFunction$VivifiedWrapper;

import java.util.Optional;

/**
 * Adapts a j$.util.stream.Stream to the platform java.util.stream.Stream interface. Every call
 * delegates to wrappedValue, converting functional arguments inward and stream, Optional or
 * Spliterator results outward.
 */
public final class Stream$Wrapper implements java.util.stream.Stream {
    /**
     * The adapted stream. It is final, so every operation on this wrapper acts on the same
     * underlying pipeline.
     */
    final Stream wrappedValue;
    /**
     * Private, so instances come only from convert, which handles null.
     */
    private Stream$Wrapper(Stream wrapped) { this.wrappedValue = wrapped; }
    /**
     * Returns null for null rather than wrapping it, so a null stream never hides behind a
     * non-null wrapper.
     */
    public static java.util.stream.Stream convert(Stream from) {
        return from == null ? null : new Stream$Wrapper(from);
    }

    public boolean allMatch(java.util.function.Predicate p) {
        return wrappedValue.allMatch(Predicate$VivifiedWrapper.convert(p));
    }

    public boolean anyMatch(java.util.function.Predicate p) {
        return wrappedValue.anyMatch(Predicate$VivifiedWrapper.convert(p));
    }

    /**
     * Closing the wrapper closes the wrapped stream, since the wrapper holds nothing of its own to
     * release.
     */
    public void close() {
        wrappedValue.close();
    }

    /**
     * Each callback is converted separately before delegation, and supplier, accumulator and
     * combiner keep their positions.
     */
    public Object collect(java.util.function.Supplier supplier,
                          java.util.function.BiConsumer accumulator,
                          java.util.function.BiConsumer combiner) {
        return wrappedValue.collect(
                Supplier$VivifiedWrapper.convert(supplier),
                BiConsumer$VivifiedWrapper.convert(accumulator),
                BiConsumer$VivifiedWrapper.convert(combiner)
        );
    }

    public Object collect(java.util.stream.Collector collector) {
        return wrappedValue.collect(
                Collector$VivifiedWrapper.convert(collector)
        );
    }

    /**
     * Primitive and array results need no conversion and are returned as they are.
     */
    public long count() {
        return wrappedValue.count();
    }

    /**
     * Intermediate operations rewrap their result through convert, so each step of a call chain
     * again yields a platform Stream.
     */
    public java.util.stream.Stream distinct() {
        return convert(wrappedValue.distinct());
    }

    public java.util.stream.Stream filter(java.util.function.Predicate predicate) {
        return convert(wrappedValue.filter(
                Predicate$VivifiedWrapper.convert(predicate)
        ));
    }

    /**
     * The result goes through Objects.convert to match the declared java.util.Optional return
     * type.
     */
    public Optional findAny() {
        return Objects.convert(wrappedValue.findAny());
    }

    public Optional findFirst() {
        return Objects.convert(wrappedValue.findFirst());
    }

    public java.util.stream.Stream flatMap(java.util.function.Function mapper) {
        return convert(wrappedValue.flatMap(
                Function$VivifiedWrapper.convert(mapper)
        ));
    }

    /**
     * Primitive-typed results are adapted by the matching DoubleStream, IntStream or LongStream
     * wrapper, not by this class.
     */
    public java.util.stream.DoubleStream flatMapToDouble(java.util.function.Function mapper) {
        return DoubleStream$Wrapper.convert(wrappedValue.flatMapToDouble(
                Function$VivifiedWrapper.convert(mapper)
        ));
    }

    public java.util.stream.IntStream flatMapToInt(java.util.function.Function mapper) {
        return IntStream$Wrapper.convert(wrappedValue.flatMapToInt(
                Function$VivifiedWrapper.convert(mapper)
        ));
    }

    public java.util.stream.LongStream flatMapToLong(java.util.function.Function mapper) {
        return LongStream$Wrapper.convert(wrappedValue.flatMapToLong(
                Function$VivifiedWrapper.convert(mapper)
        ));
    }

    public void forEach(java.util.function.Consumer consumer) {
        wrappedValue.forEach(Consumer$VivifiedWrapper.convert(consumer));
    }

    public void forEachOrdered(java.util.function.Consumer consumer) {
        wrappedValue.forEachOrdered(Consumer$VivifiedWrapper.convert(consumer));
    }

    public boolean isParallel() {
        return wrappedValue.isParallel();
    }

    public java.util.Iterator iterator() {
        return wrappedValue.iterator();
    }

    public java.util.stream.Stream limit(long maxSize) {
        return convert(wrappedValue.limit(maxSize));
    }

    public java.util.stream.Stream map(java.util.function.Function mapper) {
        return convert(wrappedValue.map(Function$VivifiedWrapper.convert(mapper)));
    }

    public java.util.stream.DoubleStream mapToDouble(java.util.function.ToDoubleFunction mapper) {
        return DoubleStream$Wrapper.convert(wrappedValue.mapToDouble(ToDoubleFunction$VivifiedWrapper.convert(mapper)));
    }

    public java.util.stream.IntStream mapToInt(java.util.function.ToIntFunction mapper) {
        return IntStream$Wrapper.convert(wrappedValue.mapToInt(ToIntFunction$VivifiedWrapper.convert(mapper)));
    }

    public java.util.stream.LongStream mapToLong(java.util.function.ToLongFunction mapper) {
        return LongStream$Wrapper.convert(wrappedValue.mapToLong(ToLongFunction$VivifiedWrapper.convert((mapper))));
    }

    /**
     * The comparator is passed unconverted, because the wrapped method accepts the same
     * java.util.Comparator type.
     */
    public Optional max(java.util.Comparator comparator) {
        return Objects.convert(wrappedValue.max(comparator));
    }

    public Optional min(java.util.Comparator comparator) {
        return Objects.convert(wrappedValue.min(comparator));
    }

    public boolean noneMatch(java.util.function.Predicate p) {
        return wrappedValue.noneMatch(Predicate$VivifiedWrapper.convert(p));
    }

    /**
     * Runnable is the shared java.lang type, so it needs no conversion. The result is adapted
     * through BaseStream$Wrapper, matching the declared BaseStream return type.
     */
    public java.util.stream.BaseStream onClose(Runnable closeHandler) {
        return BaseStream$Wrapper.convert(wrappedValue.onClose(closeHandler));
    }

    public java.util.stream.BaseStream parallel() {
        return BaseStream$Wrapper.convert(wrappedValue.parallel());
    }

    public java.util.stream.Stream peek(java.util.function.Consumer action) {
        return convert(wrappedValue.peek(Consumer$VivifiedWrapper.convert(action)));
    }

    public Object reduce(Object identity, java.util.function.BiFunction accumulator, java.util.function.BinaryOperator combiner) {
        return wrappedValue.reduce(identity,
                                   BiFunction$VivifiedWrapper.convert(accumulator),
                                   BinaryOperator$VivifiedWrapper.convert(combiner));
    }

    public Object reduce(Object identity, java.util.function.BinaryOperator accumulator) {
        return wrappedValue.reduce(identity, BinaryOperator$VivifiedWrapper.convert(accumulator));
    }

    public Optional reduce(java.util.function.BinaryOperator accumulator) {
        return Objects.convert(wrappedValue.reduce(BinaryOperator$VivifiedWrapper.convert(accumulator)));
    }

    public java.util.stream.BaseStream sequential() {
        return BaseStream$Wrapper.convert(wrappedValue.sequential());
    }

    public java.util.stream.Stream skip(long n) {
        return convert(wrappedValue.skip(n));
    }

    public java.util.stream.Stream sorted() {
        return convert(wrappedValue.sorted());
    }

    public java.util.stream.Stream sorted(java.util.Comparator comparator) {
        return convert(wrappedValue.sorted(comparator));
    }

    public java.util.Spliterator spliterator() {
        return Spliterator$Wrapper.convert(wrappedValue.spliterator());
    }

    public Object[] toArray() {
        return wrappedValue.toArray();
    }

    public Object[] toArray(java.util.function.IntFunction generator) {
        return wrappedValue.toArray(IntFunction$VivifiedWrapper.convert(generator));
    }

    public java.util.stream.BaseStream unordered() {
        return BaseStream$Wrapper.convert(wrappedValue.unordered());
    }
}
