package app.talrero

/** What the watchdog does when connected clients get no live frames. */
enum class RecoveryAction { NONE, OPEN_USB, RESTORE_PREVIEW, REREGISTER_CALLBACK, RECOVER_USB }
