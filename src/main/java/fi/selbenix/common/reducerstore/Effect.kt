/*
 * Effect wraps a function that, when run, hands zero or more actions to a send callback; map,
 * flatMap and compactMap make new effects by wrapping that callback.
 */
package fi.selbenix.common.reducerstore

import fi.selbenix.rxjava.Scheduler

public class Effect<A> constructor(
    public val run: (send: (A) -> Unit) -> Unit,
) {
    public companion object {
        public fun <A> action(a: A): Effect<A> = Effect { send -> send(a) }
    }

    public fun <B> map(
        f: (A) -> B,
    ): Effect<B> = Effect { send -> run { a -> send(f(a)) } }

    public fun <B> flatMap(
        f: (A) -> Effect<B>,
    ): Effect<B> = Effect { send -> run { a -> f(a).run(send) } }

    public fun <B : Any> compactMap(
        f: (A) -> B?,
    ): Effect<B> = Effect { send -> run { a -> f(a)?.let(send) } }

    /**
     * Each action is posted through scheduleDirect, so send runs on the scheduler.
     */
    public fun receiveOn(scheduler: Scheduler): Effect<A> = Effect { send ->
        run { a -> scheduler.scheduleDirect { send(a) } }
    }
}
