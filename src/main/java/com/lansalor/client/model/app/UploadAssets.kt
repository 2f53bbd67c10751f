/*
 * Groups a track file, a recordings file and a recordings folder.
 */
package com.lansalor.client.model.app

import java.io.File

class UploadAssets(
    val trackFile: File,
    val recordingsFile: File,
    val recordingsFolder: File
) {
}
