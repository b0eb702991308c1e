/*
 * Device row layout that slides its constDevice child sideways by animating that child's left
 * padding, which the comments describe as revealing a delete button. showDeleteBtn and
 * hideDeleteBtn work as a pair and decide only from the current padding: zero means hidden,
 * anything else means shown.
 */
package com.valdetra.hicar.view

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import com.valdetra.hicar.R

class DeviceItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        initViews()
    }

    private fun initViews() {
    }

    // 通过左内边距动画露出删除按钮
    fun showDeleteBtn() {
        val constLayout: ConstraintLayout = findViewById(R.id.constDevice)
        // Any non-zero left padding counts as already shown, so repeated calls are ignored; the
        // check reads the padding, not whether an animation is running.
        if (constLayout.paddingLeft != 0) {
            return
        }
        // Animates the left padding from 0 to 70 pixels over 100 ms.
        val anim = ValueAnimator.ofInt(0, 70)
        anim.duration = 100
        anim.addUpdateListener { valueAnimator ->
            val padding = valueAnimator.animatedValue as Int
            // The child is looked up again on every frame, and setPadding also sets top, right and
            // bottom padding to 0 each time.
            val constLayout: ConstraintLayout = findViewById(R.id.constDevice)
            constLayout.setPadding(padding, 0, 0, 0)
        }
        anim.start()
    }

    fun hideDeleteBtn() {
        val constLayout: ConstraintLayout = findViewById(R.id.constDevice)
        // Zero left padding counts as already hidden, so the call does nothing.
        if (constLayout.paddingLeft == 0) {
            return
        }
        // Reverse of showDeleteBtn: from 70 back to 0 over the same 100 ms.
        val anim = ValueAnimator.ofInt(70, 0)
        anim.duration = 100
        anim.addUpdateListener { valueAnimator ->
            val padding = valueAnimator.animatedValue as Int
            val constLayout: ConstraintLayout = findViewById(R.id.constDevice)
            constLayout.setPadding(padding, 0, 0, 0)
        }
        anim.start()
    }
}
