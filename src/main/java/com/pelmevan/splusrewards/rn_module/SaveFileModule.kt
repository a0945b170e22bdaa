/*
 * Forwards JavaScript save requests to MainActivity by emitting a SaveFileData into
 * saveFileRequestFlow from an IO coroutine. The save itself and the settling of the promise are
 * left to whatever collects that flow.
 */
package com.pelmevan.splusrewards.rn_module

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.pelmevan.splusrewards.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SaveFileModule(ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

    @ReactMethod
    fun savePhoto(path: String, promise: Promise) {
        CoroutineScope(Dispatchers.IO).launch {
            MainActivity.saveFileRequestFlow.emit(
                SaveFileData(
                    path.replace(
                        "file://",
                        ""
                    ), SaveFileType.PHOTO, promise
                )
            )
        }
    }

    override fun getName(): String {
        return "SaveFileModule"
    }

    data class SaveFileData(
        val path: String,
        val fileType: SaveFileType,
        val promise: Promise
    )

    enum class SaveFileType {
        PHOTO,
        VIDEO,
        DOCUMENTS,
    }

}
