package app.event

/** Secrecy lock switched: enabled, type 1 number, 2 gesture. */
class CertEvent(val isEnabled: Boolean, val type: Int)
