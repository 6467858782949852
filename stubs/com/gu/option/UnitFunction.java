/*
 * Stand-in for com.gu.option.UnitFunction, which no registry here serves: a function that
 * returns nothing, as the directory chooser library calls it.
 */
package com.gu.option;

public interface UnitFunction<T> {
    void apply(T value);
}
