package com.example.sophia

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity

class IntroActivity : AppCompatActivity() {

    /**
     * Fixed delay, independent of the video's real length: MainActivity opens after 6300 ms (6.3
     * s) even if playback is shorter or longer.
     */
    private val SPLASH_DURATION = 6300L // Durée de lecture de la vidéo, puis passe à MainActivity (en millisecondes)

    // Posts to the main thread; onDestroy drops the pending start, so Back or a rotation during
    // the intro opens no MainActivity from this instance.
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)

        val introVideoView = findViewById<VideoView>(R.id.videoView)
        val introVideoUri = Uri.parse("android.resource://" + packageName + "/" + R.raw.introsophia)
        introVideoView.setVideoURI(introVideoUri)
        introVideoView.start() // Lance la lecture de la vidéo automatiquement

        // finish() drops the intro so Back cannot return to it.
        handler.postDelayed({
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        }, SPLASH_DURATION)


    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
