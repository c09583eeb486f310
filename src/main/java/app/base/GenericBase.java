/*
 * Declares an empty abstract base class with one type parameter T.
 */
package app.base;

public abstract class GenericBase<T> {
}
