/*
 * Builds the pages of a tutorial pager. Each page shows a title, a message, an optional advice
 * list, and a looping muted video, an image or no media. A video page gets one MediaPlayer, stored
 * in players under the page's SurfaceHolder, and the adapter registers itself as that holder's
 * callback. Playback starts when the surface is created and pauses when it is destroyed. The
 * player is released when the pager destroys the page. instantiateItem and destroyItem both pick
 * the video view through getVideoViewId, so they find the same holder.
 */
package com.welnolin.idcheckio.sdk.service.view

import android.media.MediaPlayer
import android.net.Uri
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.service.log.LoggingService

internal class TutorialPagerAdapter(val arrayTutorial: Array<Tutorial>) : PagerAdapter(),
    SurfaceHolder.Callback {

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // instantiateItem returns the page view itself as the key, so an identity comparison is
        // enough.
        return view == obj
    }

    override fun getCount(): Int = arrayTutorial.size

    /**
     * Holds the player of each video page by its surface holder; each surface callback acts on
     * its own page's player.
     */
    private val players = HashMap<SurfaceHolder, MediaPlayer>()
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val context = container.context
        // Inflated without a parent; the layout size is supplied later when the view is added to
        // the container.
        val view: View = LayoutInflater.from(context)
            .inflate(R.layout.idcheckio_sdk_liveness_tutorial_content, null)
        val tutorial: Tutorial = arrayTutorial[position]

        val resID = tutorial.resId

        // Stays null when there is no resource or when the video view is missing
        val videoContainer = if (null == resID) null else when(tutorial.contentType) {
            Tutorial.ContentType.VIDEO -> {
                // The circular or full-size view is chosen here; destroyItem repeats this choice
                // to find the holder whose player it releases.
                val videoViewId = getVideoViewId(tutorial)
                val videoSurfaceView = view.findViewById<CircularCroppedVideoSurfaceView>(videoViewId)?.apply {
                    enableCropping = tutorial.circularMaskVisible
                    visibility = View.VISIBLE

                    val videoUri = Uri.parse("android.resource://" + context.packageName + "/" + resID)
                    // MediaPlayer.create returns a prepared player, but nothing plays until
                    // surfaceCreated attaches the display.
                    players[holder] = MediaPlayer.create(context, videoUri).apply {
                        setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT)
                        isLooping = true
                        setVolume(0f, 0f)
                    }
                    requestFocus()
                    setZOrderMediaOverlay(true)
                    // The holder is the map key, so the surface callbacks find this page's player
                    // through it.
                    holder.addCallback(this@TutorialPagerAdapter)
                }
                videoSurfaceView
            }
            Tutorial.ContentType.IMAGE -> {
                view.findViewById<ImageView>(R.id.idcheckio_sdk_tutorial_image)?.apply {
                    setImageResource(resID)
                    visibility = View.VISIBLE
                }

                // Only the circular video view is hidden; INVISIBLE keeps its layout space.
                view.findViewById<CircularCroppedVideoSurfaceView>(R.id.idcheckio_sdk_tutorial_video)?.apply {
                    visibility = View.INVISIBLE
                }
                Unit
            }
            // Yields Unit rather than null, so error pages are not logged.
            Tutorial.ContentType.ERROR_MESSAGE -> Unit
        }

        if (null == videoContainer) {
            LoggingService.writeLog(
                javaClass.simpleName,
                "instantiateItem : resID is NULL for tutorial $tutorial",
                EnumLogLevel.DEBUG
            )
        }

        val title = tutorial.titleId
        if (null != title) {
            view.findViewById<TextView>(R.id.idcheckio_sdk_tutorial_title)?.setText(title)
        }

        val message = tutorial.messageId
        if (null != message) {
            view.findViewById<TextView>(R.id.idcheckio_sdk_tutorial_content)?.setText(message)
        }

        val tipsContentBuilder = StringBuilder()
        // Each advice is followed by a newline and the final one is trimmed, e.g. "A","B" gives
        // "A\nB\n", then "A\nB".
        if (tutorial.adviceVisible) {
            tutorial.advicesIds.forEach {
                tipsContentBuilder.append(context.getString(it))
                tipsContentBuilder.append("\n")
            }

            // Remove the last convenience "\n" !
            tipsContentBuilder.setLength(tipsContentBuilder.length - 1)
        }

        // The tips container is hidden when advice is turned off or every advice string is blank.
        if (tipsContentBuilder.isNotBlank()) {
            view.findViewById<TextView>(R.id.idcheckio_sdk_tutorial_tips_content)?.text = tipsContentBuilder.toString()
            view.findViewById<LinearLayout>(R.id.idcheckio_sdk_tutorial_tips_container)?.visibility = View.VISIBLE
        } else {
            view.findViewById<LinearLayout>(R.id.idcheckio_sdk_tutorial_tips_container)?.visibility = View.GONE
        }

        container.addView(
            view,
            ViewPager.LayoutParams.MATCH_PARENT,
            ViewPager.LayoutParams.MATCH_PARENT
        )
        return view
    }

    /**
     * Chooses the view ID from circularMaskVisible: the cropped view when the mask is shown, the
     * full view otherwise.
     */
    private fun getVideoViewId(tutorial: Tutorial) = if (tutorial.circularMaskVisible) {
        R.id.idcheckio_sdk_tutorial_video
    } else {
        R.id.idcheckio_sdk_tutorial_video_full
    }

    /**
     * The cast requires the inflated layout root to be a ConstraintLayout. The page's player, if
     * any, is released.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as ConstraintLayout)
        // remove returns null when the page had no player, so nothing is released then.
        obj.findViewById<CircularCroppedVideoSurfaceView>(getVideoViewId(arrayTutorial[position]))?.let {
            players.remove(it.holder)?.release()
        }
    }

    // Paused, not stopped, so that the player is still prepared when its surface is created again.
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        players[holder]?.pause()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // Runs each time the surface is created again, resuming a player paused by
        // surfaceDestroyed.
        players[holder]?.apply {
            setDisplay(holder)
            start()
        }
    }

    /**
     * Size changes need no handling, because the player's display is set only on creation.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) { /* No-op */}
}
