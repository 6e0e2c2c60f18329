package app.talrero

/** What the watchdog does about a native camera command that does not return. */
enum class StuckAction { NONE, CLOSE_PORT, RESTART_PROCESS }
