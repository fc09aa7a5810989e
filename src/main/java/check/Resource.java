package check;

import java.util.function.Consumer;

/**
 * A value for try-with-resources that is handed to its closer when the block ends, such as a
 * CtClass to CtClass::detach.
 */
final class Resource<T> implements AutoCloseable {
  private final T value;
  private final Consumer<T> closer;

  private Resource(final T value, final Consumer<T> closer) {
    this.value = value;
    this.closer = closer;
  }

  static <T> Resource<T> of(final T value, final Consumer<T> closer) {
    return new Resource<>(value, closer);
  }

  T get() {
    return this.value;
  }

  @Override
  public void close() {
    this.closer.accept(this.value);
  }
}
