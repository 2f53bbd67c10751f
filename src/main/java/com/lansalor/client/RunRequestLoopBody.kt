/*
 * Runs one pass of the request loop by delegating to Recorder.handleRequest.
 */
package com.lansalor.client

internal suspend fun runRequestLoopBody() = Recorder.handleRequest()
