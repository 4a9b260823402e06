// Stand-in for the text field that has input focus on the phone, as the accessibility service
// finds it (Robolectric's findFocus() finds none): an editable node that applies the set-text and
// set-selection actions to itself and records the others.
package stubs

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityNodeInfo
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityNodeInfo
import org.robolectric.shadows.ShadowAccessibilityService

@Implements(AccessibilityService::class)
class FocusedField : ShadowAccessibilityService() {
    @Implementation
    protected fun findFocus(focus: Int): AccessibilityNodeInfo? = node

    companion object {
        @Volatile var node: AccessibilityNodeInfo? = null
        /** The other actions performed on the field (e.g. the IME action). */
        val performed: MutableList<Int> = java.util.concurrent.CopyOnWriteArrayList()

        /** Puts the focus on a field holding [text] with the cursor at its end. */
        fun focus(text: String, inputType: Int): AccessibilityNodeInfo {
            performed.clear()
            val n = AccessibilityNodeInfo.obtain()
            n.isEditable = true
            n.inputType = inputType
            n.text = text
            n.setTextSelection(text.length, text.length)
            Shadow.extract<ShadowAccessibilityNodeInfo>(n).setOnPerformActionListener { action, args ->
                when (action) {
                    AccessibilityNodeInfo.ACTION_SET_TEXT ->
                        n.text = args.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)
                    AccessibilityNodeInfo.ACTION_SET_SELECTION -> n.setTextSelection(
                        args.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT),
                        args.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT))
                    else -> performed.add(action)
                }
                true
            }
            node = n
            return n
        }
    }
}
