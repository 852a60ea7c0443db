package com.prinefen.ezledger.work

/** What the association stage does with a media after one of the earlier stages. */
enum class AssociationKind {
    /** The media holds dated ledger facts: it takes part in association. */
    ASSOCIATE,
    /** A confirmed watermark whose time is not read yet: association waits for it. */
    WAIT_WATERMARK,
    /** The media is closed as no ledger item; its links, tasks and attribution go. */
    AUTO_MARK_NON_LEDGER,
    /** Nothing for association to do. */
    NONE
}
