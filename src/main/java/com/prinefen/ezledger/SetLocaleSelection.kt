/*
 * Saves the chosen locale settings through the repository's setLocale, passing false as its second
 * argument.
 */
package com.prinefen.ezledger

import com.prinefen.ezledger.core.i18n.AppLocaleSettings
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.data.repository.setLocale

private suspend fun setLocaleSelection(
    repository: EzLedgerRepository,
    value: AppLocaleSettings,
) {
    repository.setLocale(value, false)
}
