/*
 * Holds a single receipt state, ERROR.
 */
package com.prinefen.ezledger.core.model

enum class ReceiptState {
    ERROR,
}
