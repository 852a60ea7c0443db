/*
 * Two privacy levels, NORMAL and PRIVATE.
 */
package com.prinefen.ezledger.core.model

enum class PrivacyLevel {
    NORMAL,
    PRIVATE,
}
