/*
 * Logs, at ERROR level, any uncaught exception from a coroutine whose context holds this handler,
 * and does nothing more. The caller chooses the context key it is registered under.
 */
package com.lansalor.client.fragments

import com.lansalor.client.utils.LogManager

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

class SpeechExceptionHandler(key: CoroutineContext.Key<*>): AbstractCoroutineContextElement(key), CoroutineExceptionHandler
{
    override fun handleException(context: CoroutineContext, exception: Throwable)
    {
        LogManager.log(LogManager.LEVEL.ERROR, "RecorderFragment", "recordSpeech.onReadyForSpeech.delay", "Show recognized text exception = $exception")
    }
}
