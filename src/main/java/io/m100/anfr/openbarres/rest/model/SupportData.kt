/*
 * Holds an operator name and its systems; operatorType looks that name up among the Operator
 * values on every read and yields null when none matches.
 */
package io.m100.anfr.openbarres.rest.model

import io.m100.anfr.openbarres.model.Operator

data class SupportData(
    var operator: String = "",
    var systems: List<SupportSystem> = emptyList()
) {
    val operatorType: Operator?
        get() = Operator.values().firstOrNull { it.nameOperatorFromWeb == operator }
}
