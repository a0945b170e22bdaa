package com.pelmevan.splusrewards.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.FrameLayout
import androidx.camera.view.PreviewView
import com.pelmevan.splusrewards.R

/**
 * What view binding generates from layout/activity_scan_qrcode.xml (this build has no Android
 * Gradle plugin to generate it): the root and one field per view with an id.
 */
class ActivityScanQrcodeBinding private constructor(val root: FrameLayout) {
    val camera: PreviewView = root.findViewById(R.id.camera)!!
    val btnBack: Button = root.findViewById(R.id.btn_back)!!

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = ActivityScanQrcodeBinding(
            inflater.inflate(R.layout.activity_scan_qrcode, null, false) as FrameLayout
        )
    }
}
