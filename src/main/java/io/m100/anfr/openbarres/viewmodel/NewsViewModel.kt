/*
 * Shares AbstractViewModel's base behaviour and adds nothing of its own.
 */
package io.m100.anfr.openbarres.viewmodel

import android.app.Application

class NewsViewModel(app: Application) : AbstractViewModel(app)
