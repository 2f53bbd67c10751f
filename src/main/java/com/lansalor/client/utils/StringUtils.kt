package com.lansalor.client.utils

import java.io.PrintWriter
import java.io.StringWriter

/**
 * Text forms of values for the log.
 */
object StringUtils {
    /**
     * The throwable with its stack trace, causes included.
     */
    fun asString(t: Throwable): String {
        val writer = StringWriter()
        t.printStackTrace(PrintWriter(writer))
        return writer.toString()
    }

    /**
     * Arrays (camera characteristics hold many) are written element by element.
     */
    fun toString(obj: Any?): String {
        return java.util.Arrays.deepToString(arrayOf(obj)).removeSurrounding("[", "]")
    }
}
