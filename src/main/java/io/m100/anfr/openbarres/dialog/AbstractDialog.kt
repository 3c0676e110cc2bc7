package io.m100.anfr.openbarres.dialog

import androidx.fragment.app.DialogFragment

/**
 * Base of the app's dialogs; each builds its own Dialog in onCreateDialog.
 */
abstract class AbstractDialog : DialogFragment()
