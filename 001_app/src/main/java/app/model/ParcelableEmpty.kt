package app.model

/** The spacer row between the apps list's sections. */
class ParcelableEmpty
