package com.welnolin.idcheckio.sdk.service.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.res.Resources
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import java.util.WeakHashMap

/**
 * This class is responsible for starting/stopping an animation
 * for tilting a document 'fading out and in' back and forth.
 *
 * Client class should be able to ask to start a "tilting document" animation, specifying
 * the view that should animate.
 * It should be possible to start this animation on several views at the same time.
 */
class TiltingDocumentAnimator {

    private val cycleDurationMs = 2000L
    private val startDegrees = -45f
    private val endDegrees = 45f

    private val targetAlpha = 0.7f
    private val fadesDurationMs = 500L

    /**
     * This is scaled by screen density in startAnimation. At density 2.0 it gives 4000 × 2 = 8000
     * px, which keeps the perspective the same across screens during the ±45° tilt.
     */
    private val distance = 8000.0f / 2

    enum class AnimationType {
        AXIS_X
    }

    data class AnimationData(
        val animationType: AnimationType,
        val rotationAnimator: ObjectAnimator,
        val fadingOut: Boolean
    )

    // Map a view to an animation type, so we can start and stop different views in different directions.
    private val viewToAnimationType: WeakHashMap<View, AnimationData> = WeakHashMap()

    /**
     * @param view The view to start animating.
     * @param animationType The type of animation.
     * @return true if this view can start an animation.
     */
    fun canStartAnimation(view: View, animationType: AnimationType): Boolean {
        if (animationType != AnimationType.AXIS_X) {
            throw IllegalArgumentException("We only manage X Axis animation for now.")
        }

        val animationData = viewToAnimationType[view]
        /**
         * False while the view still has an entry of the same type. The entry survives
         * startFadeOutAndEndRotation with fadingOut = true, so the view cannot start again until
         * stopAnimationNow removes it.
         */
        return animationData?.animationType != animationType
    }

    /**
     * Start an animation of type [animationType] on the view [view], using the resources [resources].
     */
    fun startAnimation(resources: Resources, view: View, animationType: AnimationType) {
        if (!canStartAnimation(view, animationType)) return

        // Fade in the view
        ObjectAnimator.ofFloat(view, "alpha", 0.0f, targetAlpha).apply {
            duration = fadesDurationMs
        }.start()

        // Set the camera distance
        view.cameraDistance = distance * resources.displayMetrics.density

        // Tilt the view
        val rotationAnimator = ObjectAnimator.ofFloat(view, "rotationX", startDegrees, endDegrees).apply {
            duration = cycleDurationMs
            repeatCount = ObjectAnimator.INFINITE
            // Make the view go back and forth, instead of jumping from start to end again and again.
            repeatMode = ObjectAnimator.REVERSE

            interpolator = AccelerateDecelerateInterpolator()
        }

        // The animator has to be started before seeking; the seek jumps to 2000 / 3 = 666 ms into
        // the first swing instead of beginning at -45°.
        rotationAnimator.start()

        // Set the animation start on the second 'third' of the period.
        rotationAnimator.currentPlayTime = cycleDurationMs / 3

        // Views are weak keys, so a view that is no longer referenced elsewhere drops its entry
        // without a stop call.
        viewToAnimationType[view] = AnimationData(animationType, rotationAnimator, false)
    }

    /**
     * @param view The view to stop the animation on.
     */
    fun stopAnimationNow(view: View) {
        // Remove previous animation.
        viewToAnimationType[view]?.let { animationData ->
            viewToAnimationType.remove(view)
            // Cancel its rotation loop.
            animationData.rotationAnimator.cancel()
        }
    }

    /**
     * @param view The view to fade out and stop animating.
     */
    fun startFadeOutAndEndRotation(view: View) {
        // Get the data attached to this view or return.
        val animatorData = viewToAnimationType[view] ?: return
        // Or if already fading out, do nothing
        if (animatorData.fadingOut) return
        // Mark this animation as fading out.
        viewToAnimationType[view] = animatorData.copy(fadingOut = true)

        // Fade out the document and listen to the ending of the animation to properly stop the rotation animation.
        ObjectAnimator.ofFloat(view, "alpha", targetAlpha, 0.0f).apply {
            // The fade always starts from targetAlpha, so if the fade-in is still running the
            // alpha jumps to 0.7 first.
            duration = fadesDurationMs
        }.also {
            it.start()
        }.addListener(object : AnimatorListenerAdapter() {
            // The rotation is cancelled only when the fade ends, so the view keeps tilting while
            // it fades out.
            override fun onAnimationEnd(animation: Animator) {
                // Cancel its rotation loop.
                animatorData.rotationAnimator.cancel()
            }
        })
    }
}
