/*
 * Builds table-of-contents entries on whichever executor runs it, then passes them to the
 * main-thread executor for delivery through TocDeliveryTask.
 */
package fi.selbenix.audiobooks

internal class TocGenerationTask(
    val audiobook: Audiobook,
    val items: List<ContentItem>,
    val block: (Toc) -> Unit
) : Runnable {

    override fun run() {
        val tocEntries = audiobook.generateTocEntries(items)
        audiobook.mainThreadExecutor.execute(TocDeliveryTask(this, tocEntries))
    }
}
