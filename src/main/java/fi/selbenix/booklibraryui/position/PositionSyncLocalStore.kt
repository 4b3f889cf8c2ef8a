/*
 * Keeps a per-user map of device keys as JSON in a file; load() reads the disk at most once and
 * shares that read, and saves update the in-memory copy before writing on the background executor.
 */
package fi.selbenix.booklibraryui.position

import com.google.gson.Gson
import fi.selbenix.common.Helpers
import fi.selbenix.common.reducerstore.Effect
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import java.io.File
import java.util.concurrent.Executor

private val emptyData: StoredData = StoredData(emptyMap())

class PositionSyncLocalStore(
    private val backgroundExecutor: Executor,
    private val file: File,
    private val gson: Gson,
    private val mainExecutor: Executor,
) {
    // Goes from Initial to LoadStarted on the first load and to Updated after each saved key; it
    // is never reset.
    private var loadState: LoadState = Initial

    fun readStoredKeys(): Effect<PositionSyncCommand> = Effect { emit ->
        load().subscribe { storedData: StoredData? ->
            val deviceKeys = storedData?.deviceKeys.orEmpty()
            emit(UpdateWithStoredKeys(deviceKeys))
        }
    }

    fun saveDeviceKey(userKey: String, deviceKey: String): Effect<PositionSyncCommand> = Effect {
        load().subscribe { storedData: StoredData? ->
            val newDeviceKeys = storedData?.deviceKeys.orEmpty().toMutableMap().also { deviceKeys ->
                deviceKeys[userKey] = deviceKey
            }
            StoredData(newDeviceKeys).also { newStoredData ->
                loadState = Updated(newStoredData)
                saveToDisk(newStoredData)
            }
        }
    }

    private fun load(): Single<StoredData> =
        when (val state = loadState) {
            is Initial -> loadFromDisk().also { loadState = LoadStarted(it) }
            is LoadStarted -> state.future
            is Updated -> Single.just(state.storedData)
        }

    private fun loadFromDisk(): Single<StoredData> {
        return Single.fromCallable<StoredData> {
            val json = Helpers.loadStringFromDisk(file)
            try {
                // Unparseable JSON is caught as null, and any null result falls back to emptyData.
                gson.fromJson(json, StoredData::class.java)
            } catch (e: Exception) {
                null
            } ?: emptyData
        }
            .cache()
            .subscribeOn(Schedulers.from(backgroundExecutor))
            .observeOn(Schedulers.from(mainExecutor))
    }

    private fun saveToDisk(storedData: StoredData) {
        backgroundExecutor.execute {
            Helpers.saveStringToDisk(file, gson.toJson(storedData))
        }
    }
}
