package app.webbridge

import android.media.MediaPlayer

/** When a sound of the bridge ends by itself, lets its player go. */
class SoundCompletionListener(private val bridge: WebAppInterface) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(player: MediaPlayer) {
        player.release()
        // The bridge's field is cleared only if it still holds this player, so a newer player
        // started since is kept.
        if (bridge.mediaPlayer === player) {
            bridge.mediaPlayer = null
        }
    }
}
