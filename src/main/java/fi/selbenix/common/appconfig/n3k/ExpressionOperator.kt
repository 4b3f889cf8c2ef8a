/*
 * Twelve arithmetic, comparison and logical operators. ExpressionOperatorDeserializer matches JSON
 * text against symbol exactly.
 */
package fi.selbenix.common.appconfig.n3k

/**
 * A binary operator; symbol is how it is written in JSON.
 */
enum class ExpressionOperator(val symbol: String) {
    PLUS("+"),
    MINUS("-"),
    MULTIPLY("*"),
    DIVIDE("/"),
    EQUAL("=="),
    NOT_EQUAL("!="),
    LESS("<"),
    GREATER(">"),
    LESS_OR_EQUAL("<="),
    GREATER_OR_EQUAL(">="),
    AND("&&"),
    OR("||"),
}
