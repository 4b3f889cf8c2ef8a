package fi.selbenix.audiobooks

import java.io.File

/**
 * Provides paths and file names of files used in this library.
 */
object FileProvider {
    /**
     * Audiobooks will be stored in their own directory inside [dir].
     *
     * @return [dir]/richie-audiobooks
     */
    fun audiobooksDirectory(dir: File): File = File(dir, "richie-audiobooks")

    /**
     * Temporary directory for audiobooks being deleted.
     *
     * @return [dir]/richie-audiobooks-temp
     */
    fun deletionTempDirectory(dir: File): File = File(dir, "richie-audiobooks-temp")

    /**
     * Temporary download location.
     *
     * @return [dir]/download.archive
     */
    fun downloadTempDirectory(dir: File): File {
        // Only builds a path under dir; File creates nothing on disk, so callers must create or
        // clear it themselves.
        return File(dir, "download.archive")
    }

    /**
     * Audiobook package content directory.
     *
     * @return [dir]/contents
     */
    fun contentsDirectory(dir: File): File {
        return File(dir, "contents")
    }

    /**
     * Audiobook metadata file.
     *
     * @return [dir]/metadata
     */
    fun metadataFile(dir: File): File = File(dir, "metadata")

    /**
     * Local position file.
     *
     * @return [dir]/playing-position.json
     */
    fun playingPositionFile(dir: File): File {
        // Singular name; playingPositionsFile below uses the plural, so the two resolve to
        // separate files in the same dir.
        return File(dir, "playing-position.json")
    }

    /**
     * Local positions file.
     *
     * @return [dir]/playing-positions.json
     */
    fun playingPositionsFile(dir: File): File {
        return File(dir, "playing-positions.json")
    }
}
