/*
 * File, hashing and serialization helpers that report most failures as false or null. The string
 * and JSON loaders build on the byte loader, so a missing or non-regular file gives null for all
 * of them.
 */
package fi.selbenix.common

import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executor

object Helpers {

    /**
     * Sums file sizes at every depth; folders add nothing, and a missing folder gives 0.
     */
    fun getFolderSize(folder: File): Long =
        folder.walkTopDown().filter { it.isFile }.sumOf { it.length() }

    /**
     * Writes through a temporary file, so a reader never sees half a file. False on failure.
     */
    fun saveBytesToDisk(file: File, bytes: ByteArray): Boolean =
        try {
            file.parentFile?.mkdirs()
            val temp = File(file.parentFile, file.name + ".tmp")
            temp.writeBytes(bytes)
            // If the rename fails, the bytes are written to the target directly, the temporary
            // file is removed, and true is returned.
            temp.renameTo(file) || run {
                file.writeBytes(bytes)
                temp.delete()
                true
            }
        } catch (e: Exception) {
            Log.error("Could not write ${file.path}", e)
            false
        }

    fun saveStringToDisk(file: File, string: String): Boolean =
        saveBytesToDisk(file, string.toByteArray(Charsets.UTF_8))

    fun loadBytesFromDisk(file: File): ByteArray? =
        if (file.isFile) tryCatch { file.readBytes() } else null

    fun loadStringFromDisk(file: File): String? =
        loadBytesFromDisk(file)?.toString(Charsets.UTF_8)

    fun loadJsonObject(file: File): JSONObject? =
        loadStringFromDisk(file)?.let { tryCatch { JSONObject(it) } }

    /**
     * Lowercase hex with two digits per byte, so always 64 characters; a byte of -1 becomes ff.
     */
    fun sha256Hash(string: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(string.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    fun serialize(value: Any): ByteArray? = tryCatch {
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use { it.writeObject(value) }
        bytes.toByteArray()
    }

    fun deserialize(bytes: ByteArray): Any? = tryCatch {
        ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() }
    }

    /**
     * True when nothing is at the path or everything under it was removed.
     */
    fun deleteDirectory(directory: File): Boolean =
        !directory.exists() || directory.deleteRecursively()

    /**
     * Moves the directory into tempDirectory at once, so its old path is free, then deletes it on
     * the executor.
     */
    fun deleteDirectoryInBackground(directory: File, tempDirectory: File, executor: Executor) {
        tempDirectory.mkdirs()
        val moved = File(tempDirectory, UUID.randomUUID().toString())
        // If the move fails, the directory is deleted where it is, so its path stays taken until
        // the executor runs.
        val target = if (directory.renameTo(moved)) moved else directory
        executor.execute { deleteDirectory(target) }
    }
}
