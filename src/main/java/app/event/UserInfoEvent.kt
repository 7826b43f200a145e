package app.event

/** The user's own profile changed. */
class UserInfoEvent
