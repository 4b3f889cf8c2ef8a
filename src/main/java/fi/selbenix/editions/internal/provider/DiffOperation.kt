/*
 * Describes one step of a catalog diff: the op type, the target index, the issue guid and, for
 * ADD, the issue as JSON text that applyDiff parses into a JSONObject.
 */
package fi.selbenix.editions.internal.provider

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.util.UUID

internal data class DiffOperation(
        @SerializedName("guid") val uuid: UUID,
        @SerializedName("index") val index: Int,
        @SerializedName("op") val operation: DiffOperationType,
        @JsonAdapter(RawJsonAdapter::class)
        @SerializedName("issue") val issue: String?
)
