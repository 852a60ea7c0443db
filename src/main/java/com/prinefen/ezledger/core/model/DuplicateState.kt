/*
 * States of a duplicate check, from not checked to kept or discarded.
 */
package com.prinefen.ezledger.core.model

enum class DuplicateState {
    NOT_CHECKED,
    UNIQUE,
    PENDING_REVIEW,
    PREFERRED,
    KEEP,
    DISCARDED,
}
