/*
 * A checkbox preference drawn with its own header layout, whose arrow image is flipped vertically
 * each time the box is toggled.
 */
package com.lansalor.client.ui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceViewHolder
import com.lansalor.client.R

class PreferenceAdvancedToggle : CheckBoxPreference {

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context) : super(context)

    init {
        layoutResource = R.layout.pref_advanced_header
        isChecked = false
    }

    /**
     * Assigned in onBindViewHolder; a click before the row is bound throws because the property is
     * still uninitialized.
     */
    lateinit var arrow: ImageView

    override fun onClick() {
        super.onClick()
        // super.onClick has already toggled isChecked, so the arrow is normal when checked and
        // mirrored when unchecked.
        arrow.scaleY = if (isChecked) 1f else -1f
    }

    @SuppressLint("RestrictedApi")
    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        arrow = holder.itemView.findViewById<ImageView>(R.id.arrow)
    }

}
