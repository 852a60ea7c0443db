package com.prinefen.ezledger.work

/**
 * One worker run's hold on a claimed processing task: the claim token the claim handed out, the
 * run that holds it, and, when known, the fingerprint of the media version it was claimed for.
 */
data class TaskLease(
    val taskId: Long,
    val workerId: String,
    val claimToken: String,
    val mediaFingerprint: String = "",
)
