// Stand-in for the Dailymotion player SDK (a remote video service): the events a PlayerWebView gives its listener.
package com.dailymotion.android.player.sdk.events

abstract class PlayerEvent

/**
 * The player's fullscreen button was pressed.
 */
class FullScreenToggleRequestedEvent : PlayerEvent()
