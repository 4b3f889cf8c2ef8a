/*
 * Four leaf kinds: a plain number, a number with a unit string, a string literal, and a reference
 * to be resolved elsewhere.
 */
package fi.selbenix.common.appconfig.n3k

/**
 * A leaf value of an expression tree. Inside this class String and Number name the nested cases.
 */
sealed class ExpressionTreeAtom {
    data class Number(val number: Double) : ExpressionTreeAtom()

    data class NumberAndUnit(val number: Double, val unit: kotlin.String) : ExpressionTreeAtom()

    data class String(val string: kotlin.String) : ExpressionTreeAtom()

    data class Reference(val ref: ExpressionTreeReference) : ExpressionTreeAtom()
}
