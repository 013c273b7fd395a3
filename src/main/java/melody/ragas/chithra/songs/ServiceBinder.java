package melody.ragas.chithra.songs;

import android.os.Binder;

/**
 * The Binder a bound client gets from onBind; it hands the client the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
