package app.event

/** The app came to the foreground. */
class ForegroundEvent
