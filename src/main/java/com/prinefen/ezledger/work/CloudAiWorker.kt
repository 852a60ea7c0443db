package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.diagnostics.WorkerRunRecorder

// Holds the tuning constants, the precompiled patterns and the stop-word sets used
// to match documents, and runs the worker body under the run recorder.
class CloudAiWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    private companion object {
        private const val CLOUD_BATCH_SIZE = 2
        private const val CLOUD_NORMAL_BATCH_MAX = 2
        private const val CLOUD_BUSY_MIN_PRIORITY = 78
        private const val CLOUD_BUSY_NETWORK_CONCURRENCY = 1
        private const val CLOUD_HISTORICAL_BATCH_MAX = 1
        private const val CLOUD_DRAIN_NETWORK_CONCURRENCY = 1
        private const val NORMAL_LOCAL_PRIORITY_FLOOR = 50
        private const val RECEIPT_CANDIDATE_LIMIT = 6
        private const val NON_RECEIPT_CANDIDATE_LIMIT = 3
        private const val EXISTING_AUDIT_LIMIT = 4
        private const val JOURNAL_RESCUE_CANDIDATE_LIMIT = 5
        private const val JOURNAL_RESCUE_CONTEXT_LIMIT = 10
        private const val PRELOGIN_AI_PREFS = "ezledger_prelogin_ai_gate"
        private const val KEY_PRELOGIN_AI_HOLD_UNTIL = "auth_hold_until"
        /**
         * 15 × 60,000 = 900,000 ms, which is 15 minutes.
         */
        private const val PRELOGIN_AI_AUTH_BACKOFF_MS = 15 * 60_000L
        /**
         * 24 × 60 × 60 × 1,000 = 86,400,000 ms.
         */
        private const val DAY_MS = 24L * 60L * 60L * 1_000L
        private const val STANDARD_RESULT_VERSION = 19
        /**
         * The whole name must match, case-insensitively. For "JOB7_12345678-042", group 1 is
         * "JOB7_12345678": the prefix and the 8-digit run without the final 2–5 digit sequence.
         */
        private val EXPLICIT_BATCH_GROUP = Regex(
            pattern = "^((?:T|BATCH|GROUP|JOB|ORDER|PROJECT)[A-Z0-9-]*[_-]\\d{8})[_-]\\d{2,5}$",
            option = RegexOption.IGNORE_CASE
        )
        /**
         * This captures only the last 2–5 digits after "_" or "-". For "scan_0007" it gives
         * "0007". A single digit such as "scan_7" does not match.
         */
        private val TRAILING_SEQUENCE = Regex("[_-](\\d{2,5})$")
        private val STANDALONE_TRANSACTION_TYPES = setOf(
            DocumentType.RECEIPT,
            DocumentType.BILL,
            DocumentType.QUOTE,
            DocumentType.INVOICE,
            DocumentType.BANK_STATEMENT,
            DocumentType.CREDIT_CARD_STATEMENT,
            DocumentType.UTILITY_BILL,
            DocumentType.PURCHASE_ORDER,
            DocumentType.PAYROLL,
            DocumentType.TAX
        )
        private val RECEIPT_VISUAL_HINTS = setOf(
            "receipt",
            "receipt-layout",
            "invoice",
            "bill",
            "cash register",
            "point of sale",
            "pos terminal"
        )
        /**
         * This set shares "receipt", "receipt-layout", "invoice" and "bill" with
         * RECEIPT_VISUAL_HINTS. Set lookups match exactly, so labels must be lowercased to match
         * these entries.
         */
        private val GENERIC_VISUAL_LABELS = setOf(
            "document",
            "paper",
            "text",
            "receipt",
            "receipt-layout",
            "invoice",
            "bill",
            "screenshot",
            "image",
            "photo",
            "font",
            "line",
            "pattern",
            "logo",
            "brand",
            "black and white",
            "monochrome",
            "table",
            "form"
        )
        /**
         * English and Chinese terms sit in one set, so the same exclusion applies to text in
         * either language.
         */
        private val ASSOCIATION_STOP_WORDS = setOf(
            "receipt",
            "invoice",
            "total",
            "amount",
            "date",
            "image",
            "screenshot",
            "payment",
            "transaction",
            "customer",
            "store",
            "cashier",
            "subtotal",
            "tax",
            "visa",
            "mastercard",
            "debit",
            "credit",
            "approved",
            "purchase",
            "merchant",
            "item",
            "order",
            "check",
            "收据",
            "发票",
            "合计",
            "金额",
            "日期",
            "图片",
            "付款",
            "商户",
            "订单"
        )
        private val MERCHANT_STOP_WORDS = setOf(
            "company",
            "inc",
            "llc",
            "corp",
            "corporation",
            "store",
            "market",
            "shop",
            "restaurant",
            "services",
            "service",
            "the",
            "and",
            "company",
            "branch",
            "location"
        )
        private val LOCATION_STOP_WORDS = setOf(
            "street",
            "road",
            "avenue",
            "boulevard",
            "drive",
            "lane",
            "court",
            "highway",
            "parkway",
            "suite",
            "unit",
            "floor",
            "north",
            "south",
            "east",
            "west",
            "united",
            "states"
        )
    }

    override suspend fun doWork(): Result {
        // The work id and runAttemptCount are passed along, so retries of the same work can be
        // told apart in the recorded runs.
        return WorkerRunRecorder.run(applicationContext, javaClass.simpleName, id.toString(), runAttemptCount) { runWorkerBody() }
    }
}
