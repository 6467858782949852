/*
 * Stand-in for com.gu.option.Option, which no registry here serves: a small working replacement
 * holding the members that the directory chooser library calls.
 */
package com.gu.option;

public abstract class Option<T> {

    public static <T> Option<T> none() {
        return new None<T>();
    }

    public static <T> Option<T> some(T value) {
        return new Some<T>(value);
    }

    // none() for null, else some(value)
    public static <T> Option<T> option(T value) {
        return value == null ? Option.<T>none() : some(value);
    }

    public abstract T get();

    public abstract void foreach(UnitFunction<T> function);

    private static final class None<T> extends Option<T> {
        @Override
        public T get() {
            throw new IllegalStateException("Option is empty");
        }

        @Override
        public void foreach(UnitFunction<T> function) {
        }
    }

    private static final class Some<T> extends Option<T> {
        private final T value;

        Some(T value) {
            this.value = value;
        }

        @Override
        public T get() {
            return value;
        }

        @Override
        public void foreach(UnitFunction<T> function) {
            function.apply(value);
        }
    }
}
