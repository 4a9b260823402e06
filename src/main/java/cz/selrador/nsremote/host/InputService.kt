package cz.selrador.nsremote.host

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.app.KeyguardManager
import android.content.Intent
import android.graphics.Path
import android.os.Bundle
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

import cz.selrador.nsremote.core.Act
import cz.selrador.nsremote.core.InputGate
import cz.selrador.nsremote.core.RemoteInput

/** Služba přístupnosti: provádí vstupy technika (gesta, text, systémová tlačítka). */
class InputService : AccessibilityService() {

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        enabled = true
        HostService.instance?.agent?.session?.inputServiceChanged(true)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        if (instance === this) instance = null
        enabled = false
        HostService.instance?.agent?.session?.inputServiceChanged(false)
        return super.onUnbind(intent)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}
    override fun onInterrupt() {}

    fun perform(a: Act) {
        // za zamčenou obrazovkou se nic neprovede
        if (InputGate.locked { getSystemService(KeyguardManager::class.java).isKeyguardLocked }) return
        when (a) {
            is Act.Global -> performGlobalAction(when (a.name) {
                "back" -> GLOBAL_ACTION_BACK
                "home" -> GLOBAL_ACTION_HOME
                "recents" -> GLOBAL_ACTION_RECENTS
                "notifications" -> GLOBAL_ACTION_NOTIFICATIONS
                else -> return
            })
            is Act.Stroke -> stroke(a)
            is Act.Text -> field()?.let { n ->
                val (cur, s, e) = state(n); set(n, RemoteInput.splice(cur, s, e, a.s))
            }
            is Act.Key -> field()?.let { n -> key(n, a.name) }
        }
    }

    private fun stroke(a: Act.Stroke) {
        val (w, h) = HostService.instance?.screenSize() ?: return
        val path = Path()
        a.pts.forEachIndexed { i, (x, y) ->
            val px = (x * (w - 1)).toFloat(); val py = (y * (h - 1)).toFloat()
            if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
        }
        dispatchGesture(GestureDescription.Builder()
            .addStroke(GestureDescription.StrokeDescription(path, 0, a.ms)).build(), null, null)
    }

    private fun key(n: AccessibilityNodeInfo, name: String) {
        val (cur, s, e) = state(n)
        when (name) {
            "backspace" -> RemoteInput.backspace(cur, s, e)?.let { set(n, it) }
            // Uzel nenese imeOptions pole; ACTION_IME_ENTER provede akci pole, jinak obyčejný Enter.
            "enter" -> if (RemoteInput.enterMode(n.inputType, 0) == RemoteInput.ENTER_NEWLINE)
                set(n, RemoteInput.splice(cur, s, e, "\n"))
            else n.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER.id)
        }
    }

    private fun field(): AccessibilityNodeInfo? =
        findFocus(AccessibilityNodeInfo.FOCUS_INPUT)?.takeIf { it.isEditable }

    private fun state(n: AccessibilityNodeInfo): Triple<String, Int, Int> =
        Triple(if (n.isShowingHintText) "" else n.text?.toString() ?: "", n.textSelectionStart, n.textSelectionEnd)

    /** Nový text pole a kurzor za vloženým textem. */
    private fun set(n: AccessibilityNodeInfo, r: Pair<String, Int>) {
        n.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, Bundle().apply {
            putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, r.first)
        })
        n.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, Bundle().apply {
            putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, r.second)
            putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, r.second)
        })
    }

    companion object {
        /** Systém má službu připojenou. */
        @Volatile var enabled = false
            private set
        @Volatile var instance: InputService? = null
            private set
    }
}
