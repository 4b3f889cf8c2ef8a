/*
 * Reducer maps a value and action to a new value plus effects; logging and debug wrap a reducer,
 * keeping its new value and adding a reporting effect.
 */
package fi.selbenix.common.reducerstore

import fi.selbenix.common.Log

/**
 * Turns a value and an action into the next value and the effects to run.
 */
public class Reducer<Value, Action>(
    public val run: (Value, Action) -> Pair<Value, List<Effect<Action>>>,
)

public fun <Value, Action : Any> Reducer<Value, Action>.logging(): Reducer<Value, Action> = Reducer { value, action ->
    val (newValue, effects) = run(value, action)
    /**
     * The report effect is placed first, so a store runs it before the reducer's own effects; it
     * never sends an action.
     */
    Pair(newValue, buildList<Effect<Action>> {
        add(
            Effect {
                // Logs the value after the action, not the one before.
                Log.debug(
                    """Reducer run:
                    |Action: $action
                    |Value: $newValue
                    |------------------------------------------
                """.trimMargin(),
                )
            },
        )
        addAll(effects)
    })
}

public fun <Value, Action : Any> Reducer<Value, Action>.debug(
    f: (Action, Value) -> Unit,
): Reducer<Value, Action> = Reducer { value, action ->
    val (newValue, effects) = run(value, action)
    Pair(newValue, buildList<Effect<Action>> {
        add(Effect { f(action, newValue) })
        addAll(effects)
    })
}
