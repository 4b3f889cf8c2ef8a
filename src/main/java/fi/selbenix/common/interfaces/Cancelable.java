/*
 * Callers request a stop with cancel and query the state with isCanceled.
 */
package fi.selbenix.common.interfaces;

/**
 * Work that can be stopped before it finishes.
 */
public interface Cancelable {
    void cancel();

    boolean isCanceled();
}
