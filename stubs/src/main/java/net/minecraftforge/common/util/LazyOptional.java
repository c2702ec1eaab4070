// Stand-in for Forge's LazyOptional: a value that may be absent.
package net.minecraftforge.common.util;

import java.util.function.Supplier;

public final class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);

    private final Supplier<T> supplier;

    private LazyOptional(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    public static <T> LazyOptional<T> of(Supplier<T> supplier) {
        return supplier == null ? empty() : new LazyOptional<>(supplier);
    }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() {
        return (LazyOptional<T>) EMPTY;
    }

    public void ifPresent(NonNullConsumer<? super T> consumer) {
        // Calls the supplier every time and skips null; Forge's caches the first value and throws
        // on null.
        T value = supplier == null ? null : supplier.get();
        if (value != null) {
            consumer.accept(value);
        }
    }
}
