/*
 * Turns the toolbar on, on top of AbstractActivityWithWhiteBar's setup.
 */
package io.m100.anfr.openbarres.activity

abstract class AbstractActivityWithActionBar : AbstractActivityWithWhiteBar() {
    override val showToolbar: Boolean = true
}
