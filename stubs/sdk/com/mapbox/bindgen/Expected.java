// Stand-in for the Mapbox bindgen runtime (com.mapbox.bindgen), which no registry here serves:
// a result that holds either an error or a value, as the maps and common stand-ins return it.
package com.mapbox.bindgen;

public final class Expected<E, V> {
  public interface Action<T> {
    void run(T value);
  }

  public interface Transformer<T, R> {
    R invoke(T input);
  }

  private final E error;
  private final V value;

  Expected(E error, V value) {
    this.error = error;
    this.value = value;
  }

  public static <E, V> Expected<E, V> ofValue(V value) {
    return new Expected<>(null, value);
  }

  public static <E, V> Expected<E, V> ofError(E error) {
    return new Expected<>(error, null);
  }

  public boolean isError() {
    return error != null;
  }

  public boolean isValue() {
    return error == null;
  }

  public E getError() {
    return error;
  }

  public V getValue() {
    return value;
  }
}
