package com.prinefen.ezledger.data.local.dao

/**
 * The receipt list's queries: receipts of imported, present files, newest receipt date first, each
 * with its confirmed links to imported, present files counted (the count the list shows and the
 * link filters test). The named parameters are bound by the index of their first appearance.
 */
internal object ReceiptListSql {
    private const val LINKED_COUNT =
        "(SELECT COUNT(*) FROM file_association a JOIN media_file am ON am.id = a.mediaId WHERE a.receiptId = r.id " +
            "AND a.status = 'CONFIRMED' AND am.isDeleted = 0 AND am.isImported = 1)"

    // Every space-separated word of :words appears in one of the receipt's text fields; no word, no bound.
    private const val ALL_WORDS =
        "NOT EXISTS (WITH RECURSIVE w(word, rest) AS (SELECT '', :words || ' ' UNION ALL " +
            "SELECT substr(rest, 1, instr(rest, ' ') - 1), substr(rest, instr(rest, ' ') + 1) FROM w WHERE rest != '') " +
            "SELECT 1 FROM w WHERE word != '' AND (r.vendor || ' ' || r.subject || ' ' || r.ocrText || ' ' || r.receiptNumber || ' ' || " +
            "COALESCE(r.invoiceNumber, '') || ' ' || COALESCE(r.paymentMethod, '')) NOT LIKE '%' || word || '%')"

    private const val BASE =
        "SELECT r.*, $LINKED_COUNT AS associationCount FROM receipt r JOIN media_file m ON m.id = r.sourceMediaId " +
            "LEFT JOIN material_attribute ma ON ma.mediaId = r.sourceMediaId LEFT JOIN document_analysis da ON da.mediaId = r.sourceMediaId " +
            "WHERE r.reviewState != 'NOT_RECEIPT' AND m.isDeleted = 0 AND m.isImported = 1 AND $ALL_WORDS"

    private const val ORDER = " ORDER BY r.receiptDate DESC, r.id DESC"

    /**
     * Parameters :words, :filter, :monthStart, :nextMonthStart. A pending receipt that already has
     * links counts as completed, as the list shows it; the accounting filters match the receipt's
     * category (its subject, else the analysis' or the user's category code).
     */
    const val FILTERED = BASE + " AND (:filter = 'ALL' " +
        "OR (:filter = 'MANUAL' AND r.reviewState = 'NEEDS_CONFIRMATION') " +
        "OR (:filter = 'ASSOCIATION_PENDING' AND r.reviewState = 'ASSOCIATION_PENDING' AND $LINKED_COUNT = 0) " +
        "OR (:filter = 'COMPLETED' AND (r.reviewState IN ('CONFIRMED','COMPLETED') OR (r.reviewState = 'ASSOCIATION_PENDING' AND $LINKED_COUNT > 0))) " +
        "OR (:filter = 'THIS_MONTH' AND r.receiptDate >= :monthStart AND r.receiptDate < :nextMonthStart) " +
        "OR (:filter = 'HISTORY' AND r.receiptDate < :monthStart) " +
        "OR (:filter IN ('REIMBURSED','PETTY_CASH','PAYER','PAYEE','PROJECT','CUSTOMER') " +
        "AND UPPER(COALESCE(NULLIF(r.subject, ''), NULLIF(da.userCategoryCode, ''), NULLIF(ma.categoryCode, ''), '')) = :filter))" + ORDER

    /**
     * Parameters :words, :vendor, :fromDate, :toDate (exclusive; 0 for no bound), :minAmount,
     * :maxAmount (minor units; null for no bound), :paymentMethod.
     */
    const val SEMANTIC = BASE + " AND (:vendor = '' OR r.vendor LIKE '%' || :vendor || '%') " +
        "AND (:fromDate <= 0 OR r.receiptDate >= :fromDate) AND (:toDate <= 0 OR r.receiptDate < :toDate) " +
        "AND (:minAmount IS NULL OR r.amountMinor >= :minAmount) AND (:maxAmount IS NULL OR r.amountMinor <= :maxAmount) " +
        "AND (:paymentMethod = '' OR COALESCE(r.paymentMethod, '') LIKE '%' || :paymentMethod || '%')" + ORDER
}
