/*
 * Decides whether a JSON object of parameters satisfies one Condition. matches reads the value
 * under the condition's key, widens both it and the expected value, and hands them to the matcher
 * for their shared type (Long, Double, Boolean or String). A null operator, differing types or a
 * null value give false. EXISTS is the one operator answered without looking at the value.
 */
package app.condition

import com.syleza.sdk.LogLevel
import com.syleza.sdk.Utility
import org.json.JSONObject

class ConditionMatcher {
    // Widens Int to Long and Float to Double so that values of both sides compare by the same type.
    private fun convertNumeric(value: Any?): Any? = when (value) {
        is Int -> value.toLong()
        is Float -> value.toDouble()
        else -> value
    }

    /**
     * Every comparison here ignores case, and the expected value is the substring searched for, so
     * expected "PRO" with actual "pro_user" passes CONTAINS; ordering operators fall to the logged
     * false.
     */
    private fun matchString(operator: ConditionOperator, expected: String, actual: String) = when (operator) {
        ConditionOperator.CONTAINS -> actual.contains(expected, true)
        ConditionOperator.NOT_CONTAINS -> !actual.contains(expected, true)
        ConditionOperator.EQUALS,
        ConditionOperator.EQUAL_SIGN -> expected.equals(actual, true)
        ConditionOperator.NOT_EQUAL -> !expected.equals(actual, true)
        else -> {
            Utility.log(LogLevel.DEBUG, "ConditionMatcher", "Unsupported operator for String.")
            false
        }
    }

    private fun matchBoolean(operator: ConditionOperator, expected: Boolean, actual: Boolean) = when (operator) {
        ConditionOperator.EQUALS,
        ConditionOperator.EQUAL_SIGN -> actual == expected
        ConditionOperator.NOT_EQUAL -> actual != expected
        else -> {
            Utility.log(LogLevel.DEBUG, "ConditionMatcher", "Unsupported operator for Boolean.")
            false
        }
    }

    private fun matchDouble(operator: ConditionOperator, expected: Double, actual: Double) = when (operator) {
        ConditionOperator.GREATER_THAN -> actual > expected
        ConditionOperator.GREATER_THAN_OR_EQUALS -> actual >= expected
        ConditionOperator.LESSER_THAN -> actual < expected
        ConditionOperator.LESSER_THAN_OR_EQUALS -> actual <= expected
        ConditionOperator.EQUALS,
        ConditionOperator.EQUAL_SIGN -> actual == expected
        ConditionOperator.NOT_EQUAL -> actual != expected
        else -> {
            Utility.log(LogLevel.DEBUG, "ConditionMatcher", "Unsupported operator for Double.")
            false
        }
    }

    private fun matchLong(operator: ConditionOperator, expected: Long, actual: Long) = when (operator) {
        ConditionOperator.GREATER_THAN -> actual > expected
        ConditionOperator.GREATER_THAN_OR_EQUALS -> actual >= expected
        ConditionOperator.LESSER_THAN -> actual < expected
        ConditionOperator.LESSER_THAN_OR_EQUALS -> actual <= expected
        ConditionOperator.EQUALS,
        ConditionOperator.EQUAL_SIGN -> actual == expected
        ConditionOperator.NOT_EQUAL -> actual != expected
        else -> {
            Utility.log(LogLevel.DEBUG, "ConditionMatcher", "Unsupported operator for Long.")
            false
        }
    }

    fun matches(condition: Condition, parameter: JSONObject): Boolean {
        val keyName = condition.param
        // An operator string that parse could not match leaves null here, so such a condition
        // never matches anything, not even with EXISTS.
        val operator = condition.operator ?: return false

        if (operator == ConditionOperator.EXISTS) {
            return parameter.has(keyName)
        }

        // JSON 5 is read as Int and widened to Long, while 5.0 stays Double, so expected 5 against
        // actual 5.0 lands in the mismatch branch and returns false.
        val expected = convertNumeric(condition.value)
        // A missing key yields null, which always reaches the mismatch branch, so even NOT_EQUAL
        // is false for an absent parameter.
        val actual = convertNumeric(parameter.opt(keyName))

        return when {
            expected is Long && actual is Long -> matchLong(operator, expected, actual)
            expected is Double && actual is Double -> matchDouble(operator, expected, actual)
            expected is Boolean && actual is Boolean -> matchBoolean(operator, expected, actual)
            expected is String && actual is String -> matchString(operator, expected, actual)
            else -> {
                Utility.log(LogLevel.DEBUG, "ConditionOperator", "Value types are mismatched or value is null: expected='$expected', actual='$actual'")
                false
            }
        }
    }
}
