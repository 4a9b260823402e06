/*
 * Shows a technician's chat message as a local notification only: the text is stripped of hidden
 * characters and capped, posted on the "nsr_live" channel, and only its length is logged.
 */
package cz.selrador.nsremote.host

import android.app.Notification
import android.app.NotificationManager
import android.content.Context

import cz.selrador.nsremote.R

/** Zpráva od technika do zákazníka — OBSAH, proto JEN lokální notifikace, nikam na server. */
object ChatNote {
    /**
     * Incremented per message, so notifications do not replace each other.
     */
    private var id = 100
    fun show(ctx: Context, who: String, text: String) {
        val clean = text.filter {
            // Keeps newlines and drops other controls, DEL/C1, zero-width and direction marks,
            // bidi embeddings, overrides and isolates, and the BOM; e.g. "a\tb" becomes "ab", and
            // the 2000 cap applies after filtering.
            it == '\n' || (it >= ' ' && it !in '\u007f'..'\u009f' && it !in '\u200b'..'\u200f' &&
                it !in '\u202a'..'\u202e' && it !in '\u2066'..'\u2069' && it != '\ufeff')
        }.take(2000) // bez BIDI/zero-width triků
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.notify(id++, Notification.Builder(ctx, "nsr_live")
            .setSmallIcon(R.drawable.ic_stat).setContentTitle("Zpráva od technika ($who)")
            .setContentText(clean).setStyle(Notification.BigTextStyle().bigText(clean))
            .setAutoCancel(true).build())
        HostAgent.log("chat od technika (${clean.length} znaku)")
    }
}
