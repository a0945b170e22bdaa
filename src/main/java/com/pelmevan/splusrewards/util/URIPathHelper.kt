package com.pelmevan.splusrewards.util

import android.content.Context
import android.net.Uri
import android.provider.MediaStore

object URIPathHelper {
    /** The file path (the DATA column) of a MediaStore [uri], or null when it has none. */
    fun getPath(context: Context, uri: Uri): String? =
        context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
}
