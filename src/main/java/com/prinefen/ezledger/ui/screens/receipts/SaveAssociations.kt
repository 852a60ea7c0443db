package com.prinefen.ezledger.ui.screens.receipts

import android.content.Context
import android.widget.Toast
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.data.repository.saveUserAssociations
import kotlin.coroutines.cancellation.CancellationException

/**
 * The picker's save: stores the picked media as the receipt's links and reports back through
 * onSaved. On failure the saving flag is cleared so the user can try again.
 */
internal suspend fun saveAssociations(
    repository: EzLedgerRepository,
    receiptId: Long,
    pickedIds: Set<Long>,
    context: Context,
    onSaved: () -> Unit,
    setSaving: (Boolean) -> Unit,
) {
    try {
        repository.saveUserAssociations(receiptId, pickedIds)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        setSaving(false)
        Toast.makeText(context, I18n.t("association.save_failed"), Toast.LENGTH_SHORT).show()
        return
    }
    setSaving(false)
    onSaved()
}
