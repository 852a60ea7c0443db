/*
 * Keeps a file association when the user created it, or when it is confirmed by USER or AI,
 * compared case-insensitively.
 */
package com.prinefen.ezledger.domain.association

import com.prinefen.ezledger.core.model.AssociationStatus
import com.prinefen.ezledger.data.local.entity.FileAssociationEntity

object AssociationLinkPreservationPolicy {
    fun protected(existing: FileAssociationEntity?): Boolean {
        // No existing row means there is nothing to protect.
        if (existing == null) return false
        if (existing.createdBy.equals("USER", ignoreCase = true)) return true

        return existing.status == AssociationStatus.CONFIRMED &&
            existing.confirmedBy.uppercase() in setOf("USER", "AI")
    }
}
