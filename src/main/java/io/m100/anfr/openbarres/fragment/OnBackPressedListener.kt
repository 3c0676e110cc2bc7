/*
 * Lets an implementer answer a back press with a Boolean.
 */
package io.m100.anfr.openbarres.fragment

interface OnBackPressedListener {
    fun onBackPressed(): Boolean
}
