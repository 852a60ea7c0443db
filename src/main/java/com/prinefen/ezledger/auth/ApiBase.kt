package com.prinefen.ezledger.auth

/**
 * The one setting that points every web API root at another server: the Java system property
 * `ezledger.api.base`, a scheme, host and port such as `https://127.0.0.1:8443`. Each root keeps
 * its literal at the use site; resolve swaps only the literal's scheme, host and port, so
 * `https://ledger.example/wp-json/ledger/v1/app-users` becomes
 * `https://127.0.0.1:8443/wp-json/ledger/v1/app-users`. Unset or blank, the literal is returned
 * unchanged. It is read on every call, so it may be set at any time before a request.
 */
object ApiBase {
    const val PROPERTY = "ezledger.api.base"

    fun resolve(literal: String): String {
        val base = System.getProperty(PROPERTY).orEmpty().trim().trimEnd('/')
        if (base.isEmpty()) return literal
        val hostStart = literal.indexOf("://").let { if (it < 0) 0 else it + 3 }
        val pathStart = literal.indexOf('/', hostStart).let { if (it < 0) literal.length else it }
        return base + literal.substring(pathStart)
    }
}
