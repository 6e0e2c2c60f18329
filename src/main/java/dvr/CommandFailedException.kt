package dvr

import java.io.IOException

/** The device answered a SCSI command with CSW status 1 (command failed). */
class CommandFailedException(message: String) : IOException(message)
