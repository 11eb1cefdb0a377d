/*
 * Names the comparison operators a condition may use, each tied to the exact text expected in
 * JSON; parse matches that text case-sensitively and without trimming, so "Equals" or " = " logs a
 * line and yields null.
 */
package app.condition

import com.syleza.sdk.LogLevel
import com.syleza.sdk.Utility

enum class ConditionOperator(val symbol: String) {
    EQUALS("equals"),
    EQUAL_SIGN("="),
    NOT_EQUAL("!="),
    CONTAINS("contains"),
    NOT_CONTAINS("not cont"),
    GREATER_THAN(">"),
    GREATER_THAN_OR_EQUALS(">="),
    LESSER_THAN("<"),
    LESSER_THAN_OR_EQUALS("<="),
    EXISTS("exists");

    companion object {
        fun parse(raw: String): ConditionOperator? {
            val operator = values().firstOrNull { it.symbol == raw }

            if (operator == null) {
                Utility.log(LogLevel.DEBUG, "ConditionOperator", "Unsupported operator: '$raw'.")
            }

            return operator
        }
    }
}
