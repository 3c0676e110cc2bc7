package io.m100.anfr.openbarres.activity

/**
 * Onboarding screens: no toolbar, the fragment fills the window.
 */
abstract class AbstractActivityFullScreen : AbstractActivity()
