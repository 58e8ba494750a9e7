/* Stand-in for GeckoView (a browser engine Maven Central does not serve): only what the app calls. */
package org.mozilla.geckoview;

/** A result that is complete when made: with a value or with an error. */
public class GeckoResult<T> {
    public interface Consumer<T> { void accept(T value); }

    private final T value;
    private final Throwable error;

    private GeckoResult(T value, Throwable error) {
        this.value = value;
        this.error = error;
    }

    public static <U> GeckoResult<U> fromValue(U value) { return new GeckoResult<>(value, null); }

    public static <U> GeckoResult<U> fromException(Throwable error) { return new GeckoResult<>(null, error); }

    public void accept(Consumer<T> valueConsumer, Consumer<Throwable> errorConsumer) {
        if (error == null) { if (valueConsumer != null) valueConsumer.accept(value); }
        else if (errorConsumer != null) errorConsumer.accept(error);
    }

    /** The value, for whoever plays the page; the error is thrown. */
    public T poll() throws Throwable {
        if (error != null) throw error;
        return value;
    }
}
