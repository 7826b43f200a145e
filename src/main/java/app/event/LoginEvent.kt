package app.event

/** Logged in (true) or logged out (false). */
class LoginEvent(val isLoggedIn: Boolean)
