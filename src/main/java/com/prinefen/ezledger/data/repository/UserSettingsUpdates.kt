package com.prinefen.ezledger.data.repository

// The settings screens' writes; each one shows at once in [EzLedgerRepository.settings].

suspend fun EzLedgerRepository.setAiSmartRecognitionEnabled(enabled: Boolean) =
    preferences.setAiSmartRecognitionEnabled(enabled)

suspend fun EzLedgerRepository.setShowSmartRecognizeUnclassifiedImports(enabled: Boolean) =
    preferences.setShowSmartRecognizeUnclassifiedImports(enabled)

suspend fun EzLedgerRepository.setAutoRotateImages(enabled: Boolean) = preferences.setAutoRotateImages(enabled)

suspend fun EzLedgerRepository.setAppAutoRotateEnabled(enabled: Boolean) = preferences.setAppAutoRotateEnabled(enabled)
