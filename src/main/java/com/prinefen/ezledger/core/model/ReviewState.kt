/*
 * Review states, each with a Chinese label for display.
 */
package com.prinefen.ezledger.core.model

enum class ReviewState(val displayName: String) {
    NEEDS_CONFIRMATION("待确认"),
    ASSOCIATION_PENDING("待关联"),
    CONFIRMED("已确认"),
    COMPLETED("已完成"),
    NOT_RECEIPT("非票据"),
}
