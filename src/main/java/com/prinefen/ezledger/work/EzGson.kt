package com.prinefen.ezledger.work

import com.google.gson.Gson

/** The one Gson the workers serialise their stored JSON columns with. */
object EzGson {
    val json: Gson = Gson()
}
