package unified.vpn.sdk

/** Writes messages under a tag through java.util.logging. */
class Logger private constructor(private val tag: String) {

    /**
     * Loggers created with the same tag share one java.util.logging instance.
     */
    private val logger = java.util.logging.Logger.getLogger(tag)

    fun info(message: String) {
        logger.info("$tag: $message")
    }

    companion object {
        fun create(tag: String) = Logger(tag)
    }
}
