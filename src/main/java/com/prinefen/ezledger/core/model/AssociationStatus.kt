/*
 * Two link states: suggested, or confirmed.
 */
package com.prinefen.ezledger.core.model

enum class AssociationStatus {
    SUGGESTED,
    CONFIRMED,
}
