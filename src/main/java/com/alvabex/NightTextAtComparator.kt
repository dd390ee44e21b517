/*
 * Orders JSONObject entries by "at", oldest first; a missing "at" sorts as 0.
 */
package com.alvabex

import org.json.JSONObject

class NightTextAtComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T) =
        compareValues((a as JSONObject).optLong("at"), (b as JSONObject).optLong("at"))
}
