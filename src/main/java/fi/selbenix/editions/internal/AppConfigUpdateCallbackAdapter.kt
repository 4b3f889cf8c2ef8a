/*
 * Adapts a boolean callback to an ETag download result handler, passing true for any result except
 * FAILED.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.networking.EtagDownload

internal class AppConfigUpdateCallbackAdapter(
    private val callback: (Boolean) -> Unit
) : (EtagDownload.Result) -> Unit {
    override fun invoke(result: EtagDownload.Result) {
        callback(result != EtagDownload.Result.FAILED)
    }
}
