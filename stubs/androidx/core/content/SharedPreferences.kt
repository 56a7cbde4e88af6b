/*
 * Small working replacement for androidx.core's SharedPreferences.edit extension, which is served
 * only as an Android AAR that this Maven build cannot compile against: the block edits, then the
 * changes are applied.
 */
package androidx.core.content

import android.content.SharedPreferences

inline fun SharedPreferences.edit(action: SharedPreferences.Editor.() -> Unit) {
    val editor = edit()
    editor.action()
    editor.apply()
}
