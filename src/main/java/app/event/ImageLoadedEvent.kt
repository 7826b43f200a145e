package app.event

/** A message thumbnail finished loading. */
class ImageLoadedEvent
