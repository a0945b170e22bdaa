/*
 * Binds the camera screen's layout. inflate builds the FrameLayout root with no parent, and each
 * property then looks its view up once, by id, during construction. Every lookup is forced
 * non-null, so a layout that lacks any of these ids throws while the binding is built rather than
 * at first use. CameraTest reads titles and taps buttons through these fields.
 */
package com.pelmevan.splusrewards.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.camera.view.PreviewView
import com.pelmevan.splusrewards.R

/**
 * What view binding generates from layout/activity_camera.xml (this build has no Android Gradle
 * plugin to generate it): the root and one field per view with an id.
 */
class ActivityCameraBinding private constructor(val root: FrameLayout) {
    val camera: PreviewView = root.findViewById(R.id.camera)!!
    val borderLeft: View = root.findViewById(R.id.border_left)!!
    val borderRight: View = root.findViewById(R.id.border_right)!!
    val borderBottom: View = root.findViewById(R.id.border_bottom)!!
    val layoutActive: FrameLayout = root.findViewById(R.id.layout_active)!!
    val topPart: LinearLayout = root.findViewById(R.id.top_part)!!
    val tvTitle: TextView = root.findViewById(R.id.tv_title)!!
    val tvSubTitle: TextView = root.findViewById(R.id.tv_sub_title)!!
    val btnInfo: Button = root.findViewById(R.id.btn_info)!!
    val btnClose: Button = root.findViewById(R.id.btn_close)!!
    val btnTorch: Button = root.findViewById(R.id.btn_torch)!!
    val btnCamera: Button = root.findViewById(R.id.btn_camera)!!

    /**
     * With no parent, the root's XML layout attributes are not turned into layout params. The cast
     * throws if the root element is not a FrameLayout.
     */
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = ActivityCameraBinding(
            inflater.inflate(R.layout.activity_camera, null, false) as FrameLayout
        )
    }
}
