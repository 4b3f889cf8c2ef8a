/*
 * Gson turns the diff's operation symbols into these constants through DiffOperationTypeParser.
 */
package fi.selbenix.editions.internal.provider

import com.google.gson.annotations.JsonAdapter

/**
 * A catalog diff operation: "+" adds an issue, "-" removes one.
 */
@JsonAdapter(DiffOperationTypeParser::class)
enum class DiffOperationType {
    ADD,
    REMOVE,
}
