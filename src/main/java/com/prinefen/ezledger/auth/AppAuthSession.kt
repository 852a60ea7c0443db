package com.prinefen.ezledger.auth

/** The signed-in app user as the app-users API describes it, or the signed-out value (id 0). */
data class AppUser(
    val id: Long = 0L,
    val username: String = "",
    val displayName: String = "",
    val firstName: String = "",
    val lastName: String = "",
    val phone: String = "",
    val role: String = "",
)

/** The current sign-in session; the no-argument value is the signed-out session. */
data class AppAuthSession(
    val token: String = "",
    val user: AppUser = AppUser(),
    val activeRole: String = "",
    val isOwner: Boolean = false,
) {
    val isLoggedIn: Boolean get() = token.isNotBlank() && user.id > 0L
    val userId: Long get() = user.id
}
