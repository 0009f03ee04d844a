// Stand-in for Google Play services Tasks (com.google.android.gms.tasks): tasks that are already complete; listeners run at once.
package com.google.android.gms.tasks;

public class RuntimeExecutionException extends RuntimeException {
    public RuntimeExecutionException(Throwable cause) {
        super(cause);
    }
}
