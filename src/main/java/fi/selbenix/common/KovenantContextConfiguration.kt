/*
 * Kovenant context setup, applied by KovenantInitializer through Kovenant.context, which routes
 * repeated completions to MultipleCompletionHandler.
 */
package fi.selbenix.common

import nl.komponents.kovenant.MutableContext

internal object KovenantContextConfiguration : (MutableContext) -> Unit {
	override fun invoke(context: MutableContext) {
		with(context) {
			// Kovenant calls this handler when a promise is resolved or rejected more than once.
			multipleCompletion = MultipleCompletionHandler
		}
	}
}
