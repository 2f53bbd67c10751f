package com.lansalor.client.model.app

import android.location.Location
import com.lansalor.client.model.db.Picture
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import java.io.File

// Stores all required properties
// to register an image as a Picture in DB along with its metadata.
class Recording(
    val picture: Picture,
    val file: File
) {
    /**
     * Each state carries a fixed number that does not depend on declaration order.
     */
    enum class State(val value: Long) {
        STUB(0),  // picture is not loaded
        NEW(1);   // new picture is ready to be processed
    }

    var isManual: Boolean = false
    var orientation: Orientation? = null
    var location: Location? = null
    /**
     * The task and its cancellation source belong together; the source can cancel a pending
     * location request.
     */
    var locationTask: Task<Location>? = null
    var locationTaskCancellation: CancellationTokenSource? = null
}
