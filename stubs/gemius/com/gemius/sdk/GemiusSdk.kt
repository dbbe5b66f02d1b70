// Stand-in for the audience-measurement SDK: it records what it is given and sends nothing.
package com.gemius.sdk

import android.content.Context

object GemiusSdk {
    /** Every call to send, in order: its kind followed by its values. */
    val sent = mutableListOf<List<Any>>()

    fun init(context: Context) {}

    fun send(kind: String, vararg values: Any) {
        sent.add(listOf(kind, *values))
    }
}
