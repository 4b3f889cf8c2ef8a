/*
 * Applies a CatalogDiff to a stored catalog JSON string and delivers the updated JSON through a
 * Single. applyDiffToCatalog checks that the catalog's issues_hash matches the diff's previous
 * hash, then passes the issues array to applyDiff, then writes the new hash and array back.
 * applyDiff runs the operations in order on one array, so each index refers to the array as the
 * earlier operations left it. Any failed check reports an error and aborts the whole diff.
 */
package fi.selbenix.editions.internal.provider

import android.os.Build
import fi.selbenix.common.rx.Singles
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.rxjava.Single
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal fun applyDiffToCatalog(catalogData: String, diff: CatalogDiff): Single<String> {

    return Singles.fromClosure<String> { fullfil, reject ->

        try {

            val catalog = JSONObject(catalogData)
            if (!catalog.has("issues_hash")) {
                reject(Exception("catalog doesn't have issues hash"))
                // Returning here leaves the closure, so fullfil is never reached after reject.
                return@fromClosure
            }

            val currentHash = catalog.getString("issues_hash")
            // A diff is only valid against the exact catalog it was computed from. On a mismatch
            // the catalog is left untouched.
            if (currentHash != diff.previousIssuesHash) {
                val err = "Existing diff hash '$currentHash' doesn't match previous hash '${diff.previousIssuesHash}' from response"
                RichieErrorReporting.sendErrorReport(err)
                reject(Exception(err))
                return@fromClosure
            }

            // A catalog with no issues array is treated as empty, so the first operation can only
            // succeed as an ADD at index 0.
            val issues = catalog.optJSONArray("issues") ?: JSONArray()
            val updatedIssues = applyDiff(issues, diff.diff, currentHash, diff.issuesHash)

            if (updatedIssues == null) {
                reject(Exception("unable to apply diff"))
                return@fromClosure
            } else {
                // The hash and the issues are written only after every operation has succeeded, so
                // both change together.
                catalog.put("issues_hash", diff.issuesHash)
                catalog.put("issues", updatedIssues)
                val result = catalog.toString()
                fullfil(result)
            }

        } catch (exception: Exception) {
            RichieErrorReporting.sendErrorReport("Exception applying diff with hashes current(${diff.issuesHash}) - previous(${diff.previousIssuesHash}) - $exception")
            reject(exception)
        }
    }
}

/**
 * Returns the updated array, or null at the first invalid operation. Earlier operations may
 * already have changed currentIssues, but the caller throws the catalog away on null.
 */
private fun applyDiff(currentIssues: JSONArray, diff: Array<DiffOperation>, currentHash: String, newHash: String): JSONArray? {
    var issues = currentIssues
    for (operation in diff) {
        when (operation.operation) {
            DiffOperationType.ADD -> {
                val index = operation.index
                // An index equal to the length appends. With 3 issues, index 3 is accepted and
                // index 4 is rejected.
                if (issues.length() < index) {
                    RichieErrorReporting.sendErrorReport("Diff add operation out of bounds, issues count: ${issues.length()} - index: $index - current hash: '$currentHash' - new hash: '$newHash'")
                    return null
                }

                val issue = operation.issue
                if (issue == null) {
                    RichieErrorReporting.sendErrorReport("Diff add operation doesn't have an issue, current hash '$currentHash' - new hash: '$newHash'")
                    return null
                }

                try {
                    insert(index, JSONObject(issue), issues)
                } catch (e: Exception) {
                    RichieErrorReporting.sendErrorReport("Diff add operation failed at index $index, current hash '$currentHash' - new hash: '$newHash'")
                    return null
                }
            }
            DiffOperationType.REMOVE -> {
                val index = operation.index
                // A removal needs an existing element, so the index must be below the length. With
                // 3 issues, index 2 is the last valid index.
                if (issues.length() <= index) {
                    RichieErrorReporting.sendErrorReport("Diff remove operation out of bounds, issues count: ${issues.length()} - index: $index - current hash: '$currentHash' - new hash: '$newHash'")
                    return null
                }

                val guidString = issues.getJSONObject(index).optString("guid")
                if (guidString == null) {
                    RichieErrorReporting.sendErrorReport("Diff remove operation doesn't have a guid, current hash: '$currentHash' - new hash: '$newHash'")
                    return null
                }

                val existingGuid: UUID
                try {
                    existingGuid = UUID.fromString(guidString)
                } catch (e: Exception) {
                    RichieErrorReporting.sendErrorReport("Unable to parse guid from diff remove operation, current hash: '$currentHash' - new hash: '$newHash'")
                    return null
                }

                // The element being removed must carry the guid named by the operation. This
                // catches a diff whose indexes have drifted from the stored array.
                if (existingGuid != operation.uuid) {
                    RichieErrorReporting.sendErrorReport("Diff remove operation doesn't match, existing guid: $existingGuid - operation guid: ${operation.uuid} - current hash: '$currentHash' - new hash: '$newHash'")
                    return null
                }

                // JSONArray.remove exists only from API 19. Older devices get a rebuilt copy
                // instead, which is why issues is reassigned here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    issues.remove(index)
                } else {
                    issues = remove(index, issues)
                }
            }
        }
    }
    return issues
}

/**
 * Shifts elements one place to the right, from the end down to index, and then overwrites index.
 * Example: inserting x at 1 into [a,b,c] does put(3,c), then put(2,b), then put(1,x), giving
 * [a,x,b,c]. When index equals the length, the shifting is skipped and the item is appended.
 */
private fun insert(index: Int, item: JSONObject, array: JSONArray) {
    var lastItem = array.length()
    if (lastItem >= index + 1) {
        lastItem--
        while (true) {
            array.put(lastItem + 1, array.get(lastItem))
            if (lastItem == index) {
                break
            }
            lastItem--
        }
    }
    array.put(index, item)
}

/**
 * Builds a new array holding every element except the one at index. The input array is left
 * unchanged.
 */
private fun remove(index: Int, array: JSONArray): JSONArray {
    val result = JSONArray()
    for (i in 0 until array.length()) {
        if (i != index) {
            result.put(array.get(i))
        }
    }
    return result
}
