package com.talrivan.chiaki.session

import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.talrivan.chiaki.lib.ConnectInfo
import com.talrivan.chiaki.lib.ConnectedEvent
import com.talrivan.chiaki.lib.CreateError
import com.talrivan.chiaki.lib.Event
import com.talrivan.chiaki.lib.LoginPinRequestEvent
import com.talrivan.chiaki.lib.QuitEvent
import com.talrivan.chiaki.lib.RumbleEvent
import com.talrivan.chiaki.lib.Session

/**
 * Owns the lib [Session] of one stream: made on [resume], ended on [pause] or [shutdown].
 * Session events arrive on a worker thread and are published on the main thread.
 */
class StreamSession(val connectInfo: ConnectInfo, val logManager: LogManager, val logVerbose: Boolean,
                    val input: StreamInput) {
    private var session: Session? = null
    private var surface: Surface? = null
    private val handler = Handler(Looper.getMainLooper())

    private val _state = MutableLiveData<StreamState>(StreamStateIdle)
    val state: LiveData<StreamState> get() = _state
    private val _rumbleState = MutableLiveData<RumbleEvent>()
    val rumbleState: LiveData<RumbleEvent> get() = _rumbleState

    init {
        input.controllerStateChangedCallback = { session?.setControllerState(it) }
    }

    fun resume() {
        if (session != null) return
        try {
            val session = Session(connectInfo, logManager.createNewFile().absolutePath, logVerbose)
            _state.value = StreamStateConnecting
            // Events of a session that was ended meanwhile (e.g. its own stop) are dropped.
            session.eventCallback = { event -> handler.post { if (this.session === session) onEvent(event) } }
            this.session = session
            session.setSurface(surface)
            session.start()
        } catch (e: CreateError) {
            _state.value = StreamStateCreateError(e)
        }
    }

    fun pause() = shutdown()

    fun shutdown() {
        val session = session ?: return
        this.session = null
        session.stop()
        session.dispose()
    }

    fun setLoginPin(pin: String) {
        session?.setLoginPin(pin)
    }

    /** See [Session.stats]; null without a session. */
    fun stats(): LongArray? = session?.stats()

    fun attachToSurfaceView(surfaceView: SurfaceView) {
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) = setSurface(holder.surface)
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
            override fun surfaceDestroyed(holder: SurfaceHolder) = setSurface(null)
        })
    }

    private fun setSurface(surface: Surface?) {
        this.surface = surface
        session?.setSurface(surface)
    }

    private fun onEvent(event: Event) {
        when (event) {
            is ConnectedEvent -> _state.value = StreamStateConnected
            is LoginPinRequestEvent -> _state.value = StreamStateLoginPinRequest(event.pinIncorrect)
            is QuitEvent -> _state.value = StreamStateQuit(event.reason, event.reasonString)
            is RumbleEvent -> _rumbleState.value = event
        }
    }
}
