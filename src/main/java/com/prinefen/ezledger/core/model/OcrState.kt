/*
 * Text recognition states: pending, running, succeeded, failed or not required.
 */
package com.prinefen.ezledger.core.model

enum class OcrState {
    PENDING,
    RUNNING,
    SUCCESS,
    FAILED,
    NOT_REQUIRED,
}
