package sh.lilith.lilithchat.lib.deferred;

/** {@link sh.lilith.lilithchat.lib.async.Deferred} made from this package's {@link TaskBody}. */
public class Deferred<T> extends sh.lilith.lilithchat.lib.async.Deferred<T> {
    public static <T> Deferred<T> create(TaskBody<T> body) {
        final Deferred<T> deferred = new Deferred<>();
        body.run(new TaskEmitter<T>() {
            @Override
            public void emit(T value) {
                deferred.settle(value);
            }
        });
        return deferred;
    }
}
