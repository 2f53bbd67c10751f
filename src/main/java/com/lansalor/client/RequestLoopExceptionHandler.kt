/*
 * Coroutine exception handler for the request loop. It logs the exception's summary and then its
 * full stack trace at ERROR, and also prints the trace to standard error. The caller supplies its
 * context key.
 */
package com.lansalor.client

import com.lansalor.client.utils.LogManager
import java.io.PrintWriter
import java.io.StringWriter
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class RequestLoopExceptionHandler(key: CoroutineContext.Key<*>) :
	AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
	override fun handleException(context: CoroutineContext, exception: Throwable) {
		LogManager.log(LogManager.LEVEL.ERROR, "Recorder", "runRequestLoop.CoroutineExceptionHandler", exception.toString())
		// The trace is captured into a string so that it can go through LogManager.
		val sw = StringWriter()
		exception.printStackTrace(PrintWriter(sw))
		val exceptionAsString = sw.toString()
		LogManager.log(LogManager.LEVEL.ERROR, "Recorder", "runRequestLoop.CoroutineExceptionHandler", exceptionAsString)
		exception.printStackTrace()
	}
}
