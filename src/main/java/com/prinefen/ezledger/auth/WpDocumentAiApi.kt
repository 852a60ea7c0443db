/*
 * Sends a document's locally gathered metadata, and optionally one image, to a remote AI endpoint
 * and turns the JSON reply into a CloudDocumentAnalysis. analyze builds the request body and hands
 * it to postJson. It then reads the reply through fallback chains: a nested standard result first,
 * then the raw response, then built-in defaults. mergeVisionResult combines a metadata-only
 * analysis with a later vision analysis of the same document. After the app applies a plan,
 * acknowledgementPayload turns the outcome into a string, and acknowledgePayload posts it back
 * through the same postJson path, reporting failure as an AckResult instead of throwing.
 */
package com.prinefen.ezledger.auth

import android.content.Context
import com.prinefen.ezledger.domain.ai.ReceiptFieldQuality
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless singleton: every call builds its own connection and JSON, so calls share no mutable
 * state.
 */
object WpDocumentAiApi {
    /**
     * Result of an acknowledgement post. accepted is true only when postJson returned without
     * throwing, and httpStatus is then 200. On failure httpStatus holds the server's status for an
     * HTTP error, or 0 for any other failure, and error holds the exception message.
     */
    data class AckResult(
        val accepted: Boolean,
        val httpStatus: Int,
        val error: String = ""
    )

    /**
     * Runs on the IO dispatcher, so it may be called from the main thread, and it suspends until
     * the HTTP round trip and parsing finish. It throws for a non-https endpoint, for an HTTP
     * error (CloudAiHttpException from postJson), and when no analysis object can be found in the
     * reply.
     */
    suspend fun analyze(
        context: Context,
        token: String,
        endpoint: String,
        request: CloudDocumentRequest
    ): CloudDocumentAnalysis = withContext(Dispatchers.IO) {
        /**
         * Checked before any JSON is built or any connection opened, so a plain http or relative
         * endpoint fails with IllegalArgumentException and nothing is sent.
         */
        require(endpoint.startsWith("https://", ignoreCase = true)) { "Invalid AI endpoint" }
        /**
         * This one flag drives every vision-related field below: the payload mode,
         * raw_source_included, the escalation request and whether the visual evidence contract is
         * enabled. These fields therefore always agree with whether vision_image is attached.
         */
        val hasVision = request.visionImage != null
        /**
         * Field caps keep the body bounded: OCR text is cut to 6,000 characters, visual labels and
         * watermark text to 1,200, and watermark tokens to at most 12 of 190 characters each.
         * Local confidence is clamped to 0..100. jev_gate_required is true only when aiStage
         * equals METADATA_GATE. Missing-field and requested-task lists are deduplicated before
         * sending, so a repeated name goes out once.
         */
        val body = JSONObject()
            .put("payload_mode", if (hasVision) "local_metadata_plus_image" else "local_metadata_only")
            .put("raw_source_included", hasVision)
            .put("ai_stage", request.aiStage)
            .put("parent_request_uid", request.parentRequestUid)
            .put("vision_escalation_requested", hasVision)
            .put("jev_gate_required", request.aiStage == "METADATA_GATE")
            .put("preferred_vision_model", "gpt-6-luna")
            .put("visual_evidence_contract", JSONObject()
                .put("enabled", hasVision)
                .put("must_inspect_pixels", hasVision)
                .put("do_not_infer_from_ocr_only", true)
                .put("tasks", JSONArray(listOf(
                    "watermark_overlay",
                    "logo_brand",
                    "product_scene",
                    "barcode_qr",
                    "payment_evidence"
                )))
                .put("return_object", "visual_evidence")
                .put("return_fields", JSONArray(listOf(
                    "labels",
                    "brands",
                    "barcodes",
                    "semantic_tags"
                )))
            )
            .put("receipt_extraction_contract", JSONObject()
                .put("strict", true)
                .put("critical_fields", JSONArray(listOf(
                    "vendor",
                    "receipt_date",
                    "amount",
                    "merchant_address"
                )))
                .put("optional_fields", JSONArray(listOf(
                    "purchase_time",
                    "currency",
                    "tax",
                    "subtotal",
                    "payment_method",
                    "card_last4",
                    "invoice_number"
                )))
                .put("reject_placeholders", true)
                .put("do_not_guess", true)
                .put("total_not_tax_or_subtotal", true)
                .put("receipt_date_include_time_when_visible", true)
            )
            .put("request_uid", request.requestUid)
            .put("media_uid", request.mediaUid)
            .put("relation_number", request.relationNumber)
            .put("record_class", request.recordClass)
            .put("display_name", "LOCAL-${request.mediaUid.take(12)}")
            .put("media_kind", request.mediaKind)
            .put("mime_type", request.mimeType)
            .put("local_ocr_text", request.localText.take(6_000))
            .put("local_document_type", request.localDocumentType)
            .put("local_confidence", request.localConfidence.coerceIn(0, 100))
            .put("local_user_category", request.localUserCategory)
            .put("local_business_category", request.localBusinessCategory)
            .put("local_content_type", request.localContentType)
            .put("local_visual_labels", request.localVisualLabels.take(1_200))
            .put("local_journal_type", request.localJournalType.take(30))
            .put("local_watermark_text", request.localWatermarkText.take(1_200))
            .put("local_watermark_tokens", JSONArray().also { array ->
                request.localWatermarkTokens.take(12).forEach { token -> array.put(token.take(190)) }
            })
            .put("local_canonical_account", request.localCanonicalAccount)
            .put("local_quickbooks_account", request.localQuickBooksAccount)
            .put("user_locks", JSONObject()
                .put("type", request.userLocks.type)
                .put("fields", request.userLocks.fields)
                .put("classification", request.userLocks.classification)
                .put("association", request.userLocks.association)
            )
            .put("local_receipt_fields", request.localReceiptFields.toJson())
            .put("critical_fields_missing", JSONArray().also { array ->
                request.missingCriticalFields.distinct().forEach { field -> array.put(field) }
            })
            .put("required_receipt_fields", JSONArray(listOf(
                "vendor",
                "receipt_date",
                "amount",
                "merchant_address"
            )))
            .put("requested_tasks", JSONArray().also { array ->
                request.requestedTasks.distinct().forEach { task -> array.put(task) }
            })
            .apply {
                // Added inside apply so the builder chain can continue; with no vision image the
                // body has no vision_image key at all. The associations array that follows takes
                // at most 12 candidates and clamps values: time_delta_seconds to ±31,536,000 (365
                // days of 86,400 seconds), sequence_distance to -1..100,000, and scores, ranks and
                // hit counts to 0..100.
                request.visionImage?.let { image ->
                    put("vision_image", JSONObject()
                        .put("mime_type", image.mimeType)
                        .put("encoding", "data_url")
                        .put("data_url", image.dataUrl())
                        .put("detail", image.detail)
                        .put("width", image.width)
                        .put("height", image.height)
                        .put("byte_count", image.byteCount)
                        .put("sha256", image.sha256)
                    )
                }
            }
            .put("associations", JSONArray().also { array ->
                request.associations.take(12).forEach { candidate ->
                    array.put(JSONObject()
                        .put("media_id", candidate.mediaId)
                        .put("media_uid", candidate.mediaUid)
                        .put("role", candidate.role.uppercase(Locale.ROOT))
                        .put("display_name", "LOCAL-${candidate.mediaId}")
                        .put("media_kind", candidate.mediaKind)
                        .put("rank", candidate.rank.coerceIn(0, 100))
                        .put("time_delta_seconds", candidate.timeDeltaSeconds.coerceIn(-31_536_000L, 31_536_000L))
                        .put("local_score", candidate.localScore.coerceIn(0, 100))
                        .put("local_reason", candidate.localReason.take(600))
                        .put("same_group", candidate.sameGroup)
                        .put("same_directory", candidate.sameDirectory)
                        .put("same_capture_day", candidate.sameCaptureDay)
                        .put("sequence_distance", candidate.sequenceDistance.coerceIn(-1, 100_000))
                        .put("evidence_hits", candidate.evidenceHits.coerceIn(0, 100))
                        .put("strong_evidence_hits", candidate.strongEvidenceHits.coerceIn(0, 100))
                        .put("merchant_evidence_hits", candidate.merchantEvidenceHits.coerceIn(0, 100))
                        .put("location_evidence_hits", candidate.locationEvidenceHits.coerceIn(0, 100))
                        .put("candidate_document_type", candidate.candidateDocumentType)
                        .put("candidate_business_category", candidate.candidateBusinessCategory)
                        .put("candidate_content_type", candidate.candidateContentType)
                        .put("candidate_relation_type", candidate.candidateRelationType)
                        .put("candidate_visual_labels", candidate.candidateVisualLabels.take(800))
                        .put("gps_distance_meters", candidate.gpsDistanceMeters)
                        .put("same_location", candidate.sameLocation)
                        .put("candidate_cloud_confidence", candidate.candidateCloudConfidence.coerceIn(0, 100))
                        .put("text_excerpt", candidate.textExcerpt.take(1_200))
                    )
                }
            })

        /**
         * postJson throws for any non-2xx status, so from here on the reply came with a 2xx
         * status. An unreadable 2xx body becomes an empty object and ends in the Missing AI
         * analysis error below.
         */
        val response = postJson(context, token, endpoint, body)
        /**
         * Some replies carry the actual result as a JSON string in standard_result_text. It is
         * parsed when non-blank. A blank value, or text that is not a JSON object, falls back to
         * the outer response, so standard is never null.
         */
        val standard = response.optString("standard_result_text")
            .takeIf { it.isNotBlank() }
            ?.let { text -> runCatching { JSONObject(text) }.getOrNull() }
            ?: response
        val standardAnalysis = standard.optJSONObject("ai_analysis")
        /**
         * Lookup order is standard.ai_analysis, then response.ai_analysis, then response.analysis.
         * When standard fell back to response, the first two lookups hit the same object. If none
         * exists the call fails, since every later default is read from payload.
         */
        val payload = standardAnalysis
            ?: response.optJSONObject("ai_analysis")
            ?: response.optJSONObject("analysis")
            ?: throw IllegalStateException("Missing AI analysis")
        /**
         * An absent receipt_fields object yields an empty one, so every receipt field below takes
         * its empty or zero default.
         */
        val fields = payload.optJSONObject("receipt_fields") ?: JSONObject()
        val decisions = ArrayList<CloudAssociationDecision>()
        /**
         * Entries that are not objects are skipped by optJSONObject, so decisions can be shorter
         * than the array.
         */
        payload.optJSONArray("association_decisions")?.let { array ->
            for (index in 0 until array.length()) {
                array.optJSONObject(index)?.let { item ->
                    val role = item.optString("role", "EXISTING").uppercase()
                    val legacyKeep = item.optBoolean("keep")
                    // A missing or blank action is derived from the older keep boolean and the
                    // role. For example, role CANDIDATE with keep true becomes ATTACH and with
                    // keep false becomes SKIP. Any other role gives KEEP or DETACH.
                    val action = item.optString("action").uppercase().ifBlank {
                        if (role == "CANDIDATE") {
                            if (legacyKeep) "ATTACH" else "SKIP"
                        } else {
                            if (legacyKeep) "KEEP" else "DETACH"
                        }
                    }
                    // keep is recomputed from the final action and is true only for KEEP or
                    // ATTACH. A reply with action DETACH and keep true therefore stores keep
                    // false. Confidence is clamped to 0..100 and relation type defaults to OTHER.
                    decisions.add(CloudAssociationDecision(
                        mediaId = item.optLong("media_id"),
                        role = role,
                        action = action,
                        keep = action in setOf("KEEP", "ATTACH"),
                        confidence = item.optInt("confidence").coerceIn(0, 100),
                        reason = item.optString("reason"),
                        relationType = item.optString("relation_type", "OTHER").uppercase()
                    ))
                }
            }
        }
        /**
         * The plan is looked up in standard and then in the raw response. When neither has one, an
         * empty object is used and every plan field below falls back to its default.
         */
        val planObject = standard.optJSONObject("app_action_plan")
            ?: response.optJSONObject("app_action_plan")
            ?: JSONObject()
        val fieldUpdates = ArrayList<CloudFieldUpdate>()
        /**
         * before and after accept any JSON value and are stored in string form; a missing key
         * becomes an empty string. Non-object entries are skipped.
         */
        planObject.optJSONArray("field_updates")?.let { array ->
            for (index in 0 until array.length()) {
                array.optJSONObject(index)?.let { item ->
                    fieldUpdates.add(CloudFieldUpdate(
                        field = item.optString("field"),
                        before = item.opt("before")?.toString().orEmpty(),
                        after = item.opt("after")?.toString().orEmpty(),
                        apply = item.optBoolean("apply")
                    ))
                }
            }
        }
        /**
         * Unlike association_decisions, these entries have no keep fallback: a missing action
         * defaults to KEEP and a missing role to EXISTING.
         */
        val associationActions = ArrayList<CloudAssociationAction>()
        planObject.optJSONArray("association_actions")?.let { array ->
            for (index in 0 until array.length()) {
                array.optJSONObject(index)?.let { item ->
                    associationActions.add(CloudAssociationAction(
                        mediaId = item.optLong("media_id"),
                        role = item.optString("role", "EXISTING").uppercase(),
                        action = item.optString("action", "KEEP").uppercase(),
                        confidence = item.optInt("confidence").coerceIn(0, 100),
                        reason = item.optString("reason"),
                        relationType = item.optString("relation_type", "OTHER").uppercase()
                    ))
                }
            }
        }
        val planClassification = planObject.optJSONObject("classification") ?: JSONObject()
        /**
         * Each plan field reads the plan first and then a value from standard or payload, so a
         * reply with no plan still yields a complete plan. The queue, receipt and manual actions
         * follow payload flags. is_receipt true gives MOVE_TO_RECEIPT and UPSERT, otherwise
         * KEEP_CURRENT and NONE. needs_manual true gives KEEP, otherwise CLEAR. Both minimum
         * confidences default to 70 and are clamped to 0..100.
         */
        val appPlan = CloudAppActionPlan(
            schemaVersion = planObject.optString(
                "schema_version",
                standard.optString("schema_version", "ezledger.ai.document.v14")
            ),
            minimumApplyConfidence = planObject.optInt("minimum_apply_confidence", 70).coerceIn(0, 100),
            minimumAssociationConfidence = planObject.optInt("minimum_association_confidence", 70).coerceIn(0, 100),
            relationNumber = planObject.optString("relation_number", standard.optString("relation_number")),
            recordClass = planObject.optString("record_class", standard.optString("record_class", "other_manual")),
            physicalFileType = planObject.optString("physical_file_type", standard.optString("file_type", "OTHER")),
            queueAction = planObject.optString("queue_action", if (payload.optBoolean("is_receipt")) "MOVE_TO_RECEIPT" else "KEEP_CURRENT"),
            receiptAction = planObject.optString("receipt_action", if (payload.optBoolean("is_receipt")) "UPSERT" else "NONE"),
            manualAction = planObject.optString("manual_action", if (payload.optBoolean("needs_manual")) "KEEP" else "CLEAR"),
            fieldUpdates = fieldUpdates,
            classificationPlan = CloudClassificationPlan(
                documentType = planClassification.optString("document_type", payload.optString("document_type", "OTHER")),
                userCategory = planClassification.optString("user_category", payload.optString("user_category", "OTHER")),
                businessCategoryCode = planClassification.optString("business_category_code", payload.optString("business_category_code")),
                canonicalAccount = planClassification.optString("canonical_account", payload.optString("canonical_account", "OTHER_EXPENSE")),
                quickBooksAccount = planClassification.optString("quickbooks_account", payload.optString("quickbooks_account", "Other Business Expenses"))
            ),
            associationActions = associationActions,
            lockedSections = buildList {
                // Each entry is read with optString, so non-string entries are kept in string form
                // and the list length matches the array.
                planObject.optJSONArray("locked_sections")?.let { array ->
                    for (index in 0 until array.length()) add(array.optString(index))
                }
            },
            reason = planObject.optString("reason", payload.optString("reason"))
        )
        /**
         * Unlike most lookups here, the journal hint is read from payload before standard. A
         * missing hint gives type UNKNOWN with zero confidence.
         */
        val journalObject = payload.optJSONObject("journal_hint")
            ?: standard.optJSONObject("journal_hint")
            ?: JSONObject()
            /**
             * Token usage and cost come from standard, then response. Absent usage yields zero
             * counts and cost, with currency USD.
             */
            val usageObject = standard.optJSONObject("usage")
                ?: response.optJSONObject("usage")
                ?: JSONObject()
            /**
             * The decision layer feeds both the watermark labels and the jev record. Without one,
             * used is false and every value is empty or zero.
             */
            val decisionLayerObject = standard.optJSONObject("decision_layer")
                ?: response.optJSONObject("decision_layer")
                ?: JSONObject()
            val jevWatermarkLabels = ArrayList<CloudJevWatermarkLabel>()
            decisionLayerObject.optJSONArray("watermark_labels")?.let { array ->
                for (index in 0 until array.length()) {
                    array.optJSONObject(index)?.let { item ->
                        val confidence = item.optDouble("confidence", 0.0)
                        // Confidence may arrive as a fraction or a percentage. Values up to 1.0
                        // are scaled, so 0.85 becomes 85 and 1.0 becomes 100, while 85.0 stays 85.
                        // Afterwards 250 clamps to 100 and negatives to 0.
                        val percent = if (confidence <= 1.0) (confidence * 100.0).toInt() else confidence.toInt()
                        jevWatermarkLabels.add(CloudJevWatermarkLabel(
                            value = item.optString("value"),
                            classification = item.optString("classification").uppercase(),
                            confidence = percent.coerceIn(0, 100)
                        ))
                    }
                }
            }
            /**
             * Visual evidence is read from payload, then standard; the four visual lists at the
             * end of the result are drawn from this object.
             */
            val visualEvidenceObject = payload.optJSONObject("visual_evidence")
                ?: standard.optJSONObject("visual_evidence")
                ?: JSONObject()
            /**
             * Document and event confidences use the same fraction-or-percent rule as the
             * watermark labels, and a negative latency becomes 0.
             */
            val jev = CloudJevDecisionLayer(
                used = decisionLayerObject.optBoolean("jev_used", false),
                model = decisionLayerObject.optString("model"),
                latencyMs = decisionLayerObject.optInt("latency_ms", 0).coerceAtLeast(0),
                documentType = decisionLayerObject.optString("document_type").uppercase(),
                documentConfidence = decisionLayerObject.optDouble("document_confidence", 0.0).let { value ->
                    (if (value <= 1.0) (value * 100.0).toInt() else value.toInt()).coerceIn(0, 100)
                },
                eventType = decisionLayerObject.optString("event_type").uppercase(),
                eventConfidence = decisionLayerObject.optDouble("event_confidence", 0.0).let { value ->
                    (if (value <= 1.0) (value * 100.0).toInt() else value.toInt()).coerceIn(0, 100)
                },
                watermarkLabels = jevWatermarkLabels
            )

        /**
         * Most top-level values come from payload. model, request id, log id and schema version
         * prefer standard, then response, then the request that was sent. accounting_relevant
         * defaults to is_receipt when absent. A non-positive amount becomes 0.0; tax and subtotal
         * keep zero but turn negatives into 0.0. Text fields pass through
         * ReceiptFieldQuality.clean.
         */
        CloudDocumentAnalysis(
            isReceipt = payload.optBoolean("is_receipt"),
            accountingRelevant = payload.optBoolean(
                "accounting_relevant",
                payload.optBoolean("is_receipt")
            ),
            confidence = payload.optInt("confidence").coerceIn(0, 100),
            needsManual = payload.optBoolean("needs_manual"),
            documentType = payload.optString("document_type", "OTHER"),
            userCategory = payload.optString("user_category", "OTHER"),
            businessCategoryCode = payload.optString("business_category_code"),
            canonicalAccount = payload.optString("canonical_account", "OTHER_EXPENSE"),
            quickBooksAccount = payload.optString("quickbooks_account", "Other Business Expenses"),
            receiptFields = CloudReceiptFields(
                receiptDate = ReceiptFieldQuality.clean(fields.optString("receipt_date")),
                vendor = ReceiptFieldQuality.clean(fields.optString("vendor")),
                amount = fields.optDouble("amount", 0.0).takeIf { it > 0.0 } ?: 0.0,
                currency = ReceiptFieldQuality.clean(fields.optString("currency")),
                tax = fields.optDouble("tax", 0.0).takeIf { it >= 0.0 } ?: 0.0,
                subtotal = fields.optDouble("subtotal", 0.0).takeIf { it >= 0.0 } ?: 0.0,
                paymentMethod = ReceiptFieldQuality.clean(fields.optString("payment_method")),
                cardLast4 = ReceiptFieldQuality.clean(fields.optString("card_last4")),
                invoiceNumber = ReceiptFieldQuality.clean(fields.optString("invoice_number")),
                merchantAddress = ReceiptFieldQuality.clean(fields.optString("merchant_address")),
                subject = ReceiptFieldQuality.clean(fields.optString("subject"))
            ),
            associationDecisions = decisions,
            analysisSummary = payload.optString("analysis_summary"),
            processingSummary = payload.optString("processing_summary"),
            reason = payload.optString("reason"),
            model = standard.optString("model", response.optString("model")),
            requestUid = standard.optString("request_uid", response.optString("request_uid", request.requestUid)),
            schemaVersion = standard.optString("schema_version", "ezledger.ai.document.v14"),
            logUid = standard.optString("log_uid", response.optString("log_uid")),
            relationNumber = standard.optString("relation_number", request.relationNumber),
            recordClass = standard.optString("record_class", request.recordClass),
            fileType = standard.optString("file_type", request.mediaKind),
            appActionPlan = appPlan,
            journalHint = CloudJournalHint(
                journalType = journalObject.optString("journal_type", "UNKNOWN").uppercase(),
                eventKey = journalObject.optString("event_key"),
                eventName = journalObject.optString("event_name"),
                eventTime = journalObject.optString("event_time"),
                cityRegion = journalObject.optString("city_region"),
                weather = journalObject.optString("weather"),
                confidence = journalObject.optInt("confidence").coerceIn(0, 100),
                reason = journalObject.optString("reason")
            ),
            usage = CloudUsage(
                inputTokens = usageObject.optInt("input_tokens"),
                cachedInputTokens = usageObject.optInt("cached_input_tokens"),
                outputTokens = usageObject.optInt("output_tokens"),
                totalTokens = usageObject.optInt("total_tokens"),
                estimatedCost = usageObject.optDouble("estimated_cost", 0.0),
                currency = usageObject.optString("currency", "USD")
            ),
            jevDecision = jev,
            visionUsed = payload.optBoolean("vision_used", standard.optBoolean("vision_used", response.optBoolean("vision_used", false))),
            visionModel = payload.optString("vision_model", standard.optString("vision_model", response.optString("vision_model"))),
            visualLabels = visualStringList(visualEvidenceObject, "labels"),
            brandLabels = visualStringList(visualEvidenceObject, "brands"),
            barcodeValues = visualStringList(visualEvidenceObject, "barcodes"),
            semanticTags = visualStringList(visualEvidenceObject, "semantic_tags")
        )
    }

    /**
     * Collects strings from one array of the visual evidence. Each is trimmed, blanks are dropped,
     * and duplicates are removed ignoring case, keeping the first spelling; at most 24 remain. For
     * example [" Logo", "logo", ""] becomes ["Logo"]. A missing key gives an empty list.
     */
    private fun visualStringList(obj: JSONObject, key: String): List<String> =
        buildList {
            obj.optJSONArray(key)?.let { array ->
                for (index in 0 until array.length()) {
                    array.optString(index).trim().takeIf { it.isNotBlank() }?.let(::add)
                }
            }
        }.distinctBy { it.lowercase(Locale.ROOT) }.take(24)


    /**
     * Combines a base analysis with a vision analysis of the same document, starting from vision
     * and falling back to base field by field. Fields not named in the copy call below, such as
     * the plan, usage, identifiers and classification, come from vision unchanged.
     */
    fun mergeVisionResult(
        base: CloudDocumentAnalysis,
        vision: CloudDocumentAnalysis
    ): CloudDocumentAnalysis {
        val baseFields = base.receiptFields
        val visionFields = vision.receiptFields
        // A vision text field wins only if it is non-blank after ReceiptFieldQuality.clean;
        // otherwise the cleaned base value is used.
        fun preferVision(visionValue: String, baseValue: String): String =
            ReceiptFieldQuality.clean(visionValue).ifBlank { ReceiptFieldQuality.clean(baseValue) }
        // Numbers use a positive-only rule: a vision amount, tax or subtotal replaces the base
        // value only when greater than zero. A vision tax of 0.0 therefore keeps a base tax of
        // 1.50.
        val mergedFields = CloudReceiptFields(
            receiptDate = preferVision(visionFields.receiptDate, baseFields.receiptDate),
            vendor = preferVision(visionFields.vendor, baseFields.vendor),
            amount = if (visionFields.amount > 0.0) visionFields.amount else baseFields.amount,
            currency = preferVision(visionFields.currency, baseFields.currency),
            tax = if (visionFields.tax > 0.0) visionFields.tax else baseFields.tax,
            subtotal = if (visionFields.subtotal > 0.0) visionFields.subtotal else baseFields.subtotal,
            paymentMethod = preferVision(visionFields.paymentMethod, baseFields.paymentMethod),
            cardLast4 = preferVision(visionFields.cardLast4, baseFields.cardLast4),
            invoiceNumber = preferVision(visionFields.invoiceNumber, baseFields.invoiceNumber),
            merchantAddress = preferVision(visionFields.merchantAddress, baseFields.merchantAddress),
            subject = preferVision(visionFields.subject, baseFields.subject)
        )
        // Scored on the merged fields, so values recovered from either analysis count toward
        // completeness.
        val completeness = ReceiptFieldQuality.criticalCompleteness(
            mergedFields.vendor,
            mergedFields.receiptDate,
            mergedFields.amount,
            mergedFields.merchantAddress
        )
        // needsManual is cleared when completeness reaches 4; below that, either side's flag keeps
        // it set. isReceipt, accountingRelevant and visionUsed are ORed, and confidence takes the
        // larger value. On equal journal confidence the vision hint wins. The list fields keep
        // base entries first and append vision entries only when vision reports visionUsed. They
        // are then deduplicated (ignoring case, except barcodes) and capped at 24 labels, 16
        // brands, 16 barcodes and 24 tags.
        return vision.copy(
            isReceipt = vision.isReceipt || base.isReceipt,
            accountingRelevant = vision.accountingRelevant || base.accountingRelevant,
            confidence = maxOf(base.confidence, vision.confidence),
            needsManual = if (completeness < 4) vision.needsManual || base.needsManual else false,
            receiptFields = mergedFields,
            associationDecisions = vision.associationDecisions.ifEmpty { base.associationDecisions },
            analysisSummary = vision.analysisSummary.ifBlank { base.analysisSummary },
            processingSummary = vision.processingSummary.ifBlank { base.processingSummary },
            reason = vision.reason.ifBlank { base.reason },
            model = vision.model.ifBlank { base.model },
            journalHint = if (vision.journalHint.confidence >= base.journalHint.confidence) vision.journalHint else base.journalHint,
            jevDecision = if (vision.jevDecision.used) vision.jevDecision else base.jevDecision,
            visionUsed = vision.visionUsed || base.visionUsed,
            visionModel = if (vision.visionUsed) vision.visionModel.ifBlank { base.visionModel } else base.visionModel,
            visualLabels = (base.visualLabels + if (vision.visionUsed) vision.visualLabels else emptyList())
                .distinctBy { it.lowercase(Locale.ROOT) }
                .take(24),
            brandLabels = (base.brandLabels + if (vision.visionUsed) vision.brandLabels else emptyList())
                .distinctBy { it.lowercase(Locale.ROOT) }
                .take(16),
            barcodeValues = (base.barcodeValues + if (vision.visionUsed) vision.barcodeValues else emptyList())
                .distinct()
                .take(16),
            semanticTags = (base.semanticTags + if (vision.visionUsed) vision.semanticTags else emptyList())
                .distinctBy { it.lowercase(Locale.ROOT) }
                .take(24)
        )
    }

    /**
     * Turns the outcome of applying a plan into the JSON string later posted by
     * acknowledgePayload, echoing the request, media and relation ids from the outcome. Display
     * names use a LOCAL- prefix. receipt_display_name keeps at most 12 characters of the id and is
     * empty when there is no receipt media id. Map-valued fields become JSON objects and lists
     * become arrays.
     */
    fun acknowledgementPayload(outcome: CloudApplyOutcome, ackUid: String): String = JSONObject()
        .put("schema_version", outcome.schemaVersion)
        .put("request_uid", outcome.requestUid)
        .put("media_uid", outcome.mediaUid)
        .put("relation_number", outcome.relationNumber)
        .put("status", outcome.status)
        .put("app_version", "1.30-FIELDQA")
        .put("queue_action", outcome.queueAction)
        .put("receipt_action", outcome.receiptAction)
        .put("manual_action", outcome.manualAction)
        .put("field_changes_applied", JSONArray(outcome.fieldChangesApplied))
        .put("field_values_applied", JSONObject(outcome.fieldValuesApplied))
        .put("association_ids_attached", JSONArray(outcome.associationIdsAttached))
        .put("association_ids_detached", JSONArray(outcome.associationIdsDetached))
        .put("classification_applied", JSONObject(outcome.classificationApplied))
        .put("locked_sections", JSONArray(outcome.lockedSections))
        .put("receipt_media_uid", outcome.receiptMediaUid)
        .put("receipt_display_name", outcome.receiptMediaUid.takeIf { it.isNotBlank() }?.let { "LOCAL-${it.take(12)}" }.orEmpty())
        .put("confirmed_associations", JSONArray().also { array ->
            outcome.confirmedAssociations.forEach { item ->
                array.put(JSONObject()
                    .put("media_id", item.mediaId)
                    .put("media_uid", item.mediaUid)
                    .put("display_name", "LOCAL-${item.mediaId}")
                    .put("media_kind", item.mediaKind)
                )
            }
        })
        .put("association_action_results", JSONArray().also { array ->
            outcome.associationActionResults.forEach { item ->
                array.put(JSONObject()
                    .put("media_id", item.mediaId)
                    .put("requested_action", item.requestedAction)
                    .put("status", item.status)
                    .put("reason", item.reason)
                )
            }
        })
        .put("errors", JSONArray(outcome.errors))
        .put("ack_uid", ackUid)
        .put("source_version", "0.3.6.5")
        .toString()

    /**
     * Reparses the string built by acknowledgementPayload. This parse runs outside runCatching, so
     * a string that is not a JSON object throws to the caller. Any failure during the post becomes
     * a rejected AckResult instead of an exception. The reply body is ignored.
     */
    suspend fun acknowledgePayload(context: Context, token: String, endpoint: String, payload: String): AckResult = withContext(Dispatchers.IO) {
        val body = JSONObject(payload)
        runCatching {
            postJson(context, token, endpoint, body, acknowledgement = true)
            AckResult(true, HttpURLConnection.HTTP_OK)
        }.getOrElse { error ->
            AckResult(false, (error as? CloudAiHttpException)?.status ?: 0, error.message.orEmpty())
        }
    }

    /**
     * Performs one POST of body and returns the parsed reply. Acknowledgements get shorter
     * timeouts (10 s connect, 20 s read) than analysis requests (20 s, 100 s).
     */
    private fun postJson(
        context: Context,
        token: String,
        endpoint: String,
        body: JSONObject,
        acknowledgement: Boolean = false
    ): JSONObject {
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = if (acknowledgement) 10_000 else 20_000
            readTimeout = if (acknowledgement) 20_000 else 100_000
            // Redirects are not followed, so a 3xx reply falls outside 200..299 and becomes a
            // CloudAiHttpException.
            instanceFollowRedirects = false
            doOutput = true
            useCaches = false
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            // A non-blank token is sent both as a bearer token and in a session header. Without a
            // token the prelogin headers go out instead, with the mode copied from payload_mode.
            // Acknowledgement bodies have no payload_mode, so they send the default.
            if (token.isNotBlank()) {
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("X-PrineFen-App-Session", token)
            } else {
                setRequestProperty("X-PrineFen-Prelogin", "1")
                setRequestProperty("X-PrineFen-Prelogin-Mode", body.optString("payload_mode", "local_metadata_only"))
            }
            setRequestProperty("X-EzLedger-Client", "1.30-FIELDQA")
            AppDeviceHeaders.apply(context, this)
        }
        try {
            // Opening outputStream connects, so every header must be set before this point. use
            // closes the stream before responseCode is read.
            connection.outputStream.use { stream: OutputStream ->
                stream.write(body.toString().toByteArray(Charsets.UTF_8))
            }
            val status = connection.responseCode
            // Error replies are read from errorStream, which may be null. An absent or unparsable
            // body becomes an empty JSONObject rather than an exception.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            val json = runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
            // The message comes from message, then data.message, then a generic text with the
            // status, e.g. AI request failed (HTTP 503). Retry-After is read only as whole
            // seconds, so a date or a missing header gives 0. The larger of the header and
            // data.retry_after is used: a header of 30 with a body value of 45 gives 45.
            if (status !in 200..299) {
                val dataObject = json.optJSONObject("data")
                val message = json.optString("message")
                    .ifBlank { dataObject?.optString("message").orEmpty() }
                    .ifBlank { "AI request failed (HTTP $status)" }
                val retryAfter = connection.getHeaderField("Retry-After")?.trim()?.toLongOrNull() ?: 0L
                val bodyRetryAfter = dataObject?.optLong("retry_after", 0L) ?: 0L
                throw CloudAiHttpException(status, maxOf(retryAfter, bodyRetryAfter), message)
            }
            return json
        } finally {
            // Runs on success and on every throw, releasing the connection.
            connection.disconnect()
        }
    }

    /**
     * Writes the local receipt fields with the same keys that analyze reads back from
     * receipt_fields, so the request and the reply use one field naming.
     */
    private fun CloudReceiptFields.toJson(): JSONObject = JSONObject()
        .put("receipt_date", receiptDate)
        .put("vendor", vendor)
        .put("amount", amount)
        .put("currency", currency)
        .put("tax", tax)
        .put("subtotal", subtotal)
        .put("payment_method", paymentMethod)
        .put("card_last4", cardLast4)
        .put("invoice_number", invoiceNumber)
        .put("merchant_address", merchantAddress)
        .put("subject", subject)
}
