/*
 * A task whose execute does nothing and returns null.
 */
package altenor.obfuscated.ticket;

public class NoopTask extends CallbackTask {
    @Override
    public Object execute() {
        return noop();
    }

    public Void noop() {
        return null;
    }
}
