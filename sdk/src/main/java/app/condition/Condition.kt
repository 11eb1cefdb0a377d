/*
 * Parses one rule from JSON: operator (null if unknown), parameter key, expected value.
 */
package app.condition

import org.json.JSONObject

class Condition(jsonObject: JSONObject) {
    val operator = ConditionOperator.parse(jsonObject.optString("op", ""))
    val param: String = jsonObject.optString("param", "")
    val value: Any? = jsonObject.opt("value")
}
