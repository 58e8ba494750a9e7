/* Stand-in for GeckoView (a browser engine Maven Central does not serve): only what the app calls. */
package org.mozilla.geckoview;

/** A result that is complete when made, with its value. */
public class GeckoResult<T> {
    public interface Consumer<T> { void accept(T value); }

    private final T value;

    private GeckoResult(T value) { this.value = value; }

    public static <U> GeckoResult<U> fromValue(U value) { return new GeckoResult<>(value); }

    public void accept(Consumer<T> valueConsumer, Consumer<Throwable> errorConsumer) {
        if (valueConsumer != null) valueConsumer.accept(value);
    }
}
