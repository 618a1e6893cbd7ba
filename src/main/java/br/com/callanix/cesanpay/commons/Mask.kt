package br.com.callanix.cesanpay.commons

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

object Mask {

    /**
     * Rewrites the field into pattern: each '#' takes the next digit typed, any other pattern
     * character is inserted before the digit that follows it, and digits past the pattern are
     * dropped. A separator is never left at the end, so deleting always removes a digit.
     */
    fun mask(pattern: String, editText: EditText): TextWatcher {
        return object : TextWatcher {
            // Set while the watcher itself sets the text, so that change is not masked again.
            private var isUpdating = false

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (isUpdating || s == null) return
                val digits = s.filter { it.isDigit() }
                val masked = StringBuilder()
                var i = 0
                for (c in pattern) {
                    if (i >= digits.length) break
                    if (c == '#') masked.append(digits[i++]) else masked.append(c)
                }
                val text = masked.toString()
                if (text != s.toString()) {
                    isUpdating = true
                    try {
                        editText.setText(text)
                        editText.setSelection(text.length)
                    } finally {
                        isUpdating = false
                    }
                }
            }
        }
    }
}
