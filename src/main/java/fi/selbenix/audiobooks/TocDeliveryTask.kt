/*
 * Wraps the generated entries in a Toc, stores it as the book's latest, then calls the owner's
 * callback.
 */
package fi.selbenix.audiobooks

internal class TocDeliveryTask(
    private val owner: TocGenerationTask,
    private val tocEntries: List<TocEntry>
) : Runnable {

    override fun run() {
        val toc = Toc(tocEntries)
        owner.audiobook.latestToc = toc
        owner.block(toc)
    }
}
