package app.event

/** The camera view must be rebuilt. */
class CameraEvent
