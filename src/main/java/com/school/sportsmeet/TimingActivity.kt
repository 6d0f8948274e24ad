/*
 * Runs one heat's two-phone timing. A start phone fires the gun and a finish phone records and
 * times the runners, and both measure against server time. The flow is: load the heat, pick a
 * role, then open the camera, estimate the clock offset, join the session and poll every 600 ms.
 * Polled session state drives each role: the start phone may fire only while the finish phone is
 * online, and the finish phone adopts the posted start time T0 and begins recording. Timestamps
 * from live taps or from replay positions collect in one list, are assigned to lanes, and are
 * uploaded with the videos.
 */
package com.school.sportsmeet

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.max

/**
 * 双机计时：设备 A（起点）发令、播放枪声并录像 5 秒；
 * 设备 B（终点）录像、记录时间点、分配道次并上传成绩与录像。
 */
class TimingActivity : AppCompatActivity() {

    /**
     * All views are bound in bindViews, which onCreate calls right after setContentView; reading
     * any of them before that throws because they are lateinit.
     */
    private lateinit var etCode: EditText
    private lateinit var tvGroupInfo: TextView
    private lateinit var tvRoleBadge: TextView
    private lateinit var cardRole: View
    private lateinit var cardJoin: View
    private lateinit var tvJoinStatus: TextView
    private lateinit var tvSyncInfo: TextView
    private lateinit var btnBtSpeaker: MaterialButton
    private lateinit var panelA: View
    private lateinit var panelB: View
    private lateinit var textureA: TextureView
    private lateinit var textureB: TextureView
    private lateinit var tvCamHintA: TextView
    private lateinit var tvCamHintB: TextView
    private lateinit var tvRecordA: TextView
    private lateinit var tvRecBadgeB: TextView
    private lateinit var tvT0A: TextView
    private lateinit var tvT0B: TextView
    private lateinit var btnFireStart: MaterialButton
    private lateinit var btnRecStart: MaterialButton
    private lateinit var btnRecStop: MaterialButton
    private lateinit var tvTimerB: TextView
    private lateinit var btnMarkTime: MaterialButton
    private lateinit var tvSplitCount: TextView
    private lateinit var splitsContainer: LinearLayout
    private lateinit var cardReplay: View
    private lateinit var videoView: VideoView
    private lateinit var seekBar: SeekBar
    private lateinit var tvFrameInfo: TextView
    private lateinit var laneContainer: LinearLayout
    private lateinit var tvLaneHint: TextView
    private lateinit var btnUploadResults: MaterialButton
    private lateinit var btnUploadVideo: MaterialButton
    private lateinit var btnLocalStart: MaterialButton

    /**
     * heatId comes from the launching intent or, after loadHeat succeeds, from the loaded heat; 0
     * means no heat yet and makes firing and uploading refuse.
     */
    private var heatId = 0
    private var eventId = 0
    /**
     * Set only by loadHeat; uploadResults looks up each lane's athlete here and does nothing while
     * it is null.
     */
    private var detail: HeatDetail? = null

    /**
     * Empty until a role button is pressed; renderHeat shows the role card while it is empty, and
     * onDestroy sends leave only when it is set.
     */
    private var role = ""            // "A" | "B"
    /**
     * linked mirrors whether the other device was online at the last poll, and fireStart refuses
     * without it. finished turns true once the finish clip stops, and then keeps the timer and the
     * mark button off.
     */
    private var linked = false
    private var calibrated = false
    private var finished = false

    private var camera: Camera? = null
    private var recorder: MediaRecorder? = null
    /**
     * recording guards against starting a second MediaRecorder; recordKind remembers which clip is
     * current so stopping and uploading take the matching branch.
     */
    private var recording = false
    private var recordKind = ""      // "start"(A,5s) | "finish"(B,直到终点)

    /**
     * t0 is the race start in server milliseconds, and 0 means not started. Every elapsed value on
     * screen is some server time minus t0.
     */
    private var t0: Long = 0L
    private val splits = ArrayList<Long>()        // B 记录的时间点（服务器时间，毫秒）

    /**
     * Written once by the sync thread and read by serverNow on the UI thread; it stays 0 until
     * sync finishes.
     */
    private var offset: Long = 0L                 // serverTime ≈ localTime + offset
    private val ui = Handler(Looper.getMainLooper())
    private var polling = false
    private var currentTexture: TextureView? = null
    private var joinedAtServer = 0L               // 本机入局时的服务器时间，用于判定旧的发令
    /**
     * videoFile is the last clip started. videoReady turns true only after the finish clip stops,
     * which unlocks replay, stepping and capture. videoStartAbs is the server time just after the
     * recorder started, used to map replay positions to absolute times.
     */
    private var videoFile: File? = null
    private var videoReady = false
    private var videoStartAbs = 0L
    private var videoDurationMs = 0
    /**
     * Replay step in milliseconds, set to 16, 33 or 66 by the speed buttons; 33 is about one frame
     * at the recorder's 30 fps.
     */
    private var frameStepMs = 33

    /**
     * Refreshes the finish timer every 40 ms with server time minus T0 in seconds, so 12345 ms
     * shows as 12.345. It reposts itself whether or not t0 is set, so every caller removes it
     * before posting to keep a single loop.
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (t0 > 0) {
                val ms = serverNow() - t0
                tvTimerB.text = String.format("%.3f", ms / 1000.0)
            }
            ui.postDelayed(this, 40)
        }
    }
    /**
     * Fetches session state every 600 ms while polling is true. Clearing the flag ends the chain
     * at its next run, and stopPolling also removes the pending post.
     */
    private val pollTask = object : Runnable {
        override fun run() {
            if (polling) {
                pollSession()
                ui.postDelayed(this, 600)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_timing)
        AppState.init(this)
        bindViews()
        // Firing stays disabled until a poll reports the finish phone online.
        setFireEnabled(false)
        btnFireStart.text = "⏳ 等待终点设备 B 接入…"

        // A nonzero heatId from the intent makes onCreate load the heat at its end; a group code
        // alone only fills the field for the load button.
        heatId = intent.getIntExtra("heatId", 0)
        val code = intent.getStringExtra("groupCode")
        if (!code.isNullOrEmpty()) etCode.setText(code)

        findViewById<TextView>(R.id.btnBack).setOnClickListener { onBackClick() }
        findViewById<MaterialButton>(R.id.btnLoad).setOnClickListener { onLoadClick() }
        findViewById<MaterialButton>(R.id.btnRoleA).setOnClickListener { onRoleAClick() }
        findViewById<MaterialButton>(R.id.btnRoleB).setOnClickListener { onRoleBClick() }
        findViewById<MaterialButton>(R.id.btnResync).setOnClickListener { onResyncClick() }
        btnBtSpeaker.setOnClickListener { onBluetoothClick() }
        btnFireStart.setOnClickListener { onFireStartClick() }
        btnRecStart.visibility = View.GONE
        btnRecStop.isEnabled = false
        btnMarkTime.isEnabled = false
        btnRecStop.setOnClickListener { onStopRecordClick() }
        btnMarkTime.setOnClickListener { onMarkTimeClick() }
        btnLocalStart.visibility = View.GONE
        btnUploadResults.setOnClickListener { onUploadResultsClick() }
        btnUploadVideo.setOnClickListener { onUploadVideoClick() }
        findViewById<MaterialButton>(R.id.btnPrevFrame).setOnClickListener { onPrevFrameClick() }
        findViewById<MaterialButton>(R.id.btnNextFrame).setOnClickListener { onNextFrameClick() }
        findViewById<MaterialButton>(R.id.btnCapture).setOnClickListener { onCaptureClick() }
        findViewById<MaterialButton>(R.id.btnSpeed05).setOnClickListener { onStep16Click() }
        findViewById<MaterialButton>(R.id.btnSpeed1).setOnClickListener { onStep33Click() }
        findViewById<MaterialButton>(R.id.btnSpeed2).setOnClickListener { onStep66Click() }
        findViewById<MaterialButton>(R.id.btnPlayPause).setOnClickListener { onPlayPauseClick() }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar?, p: Int, u: Boolean) {
                // Only drags by the user act, and only after replay is ready. The video is paused
                // first so the frame shown matches the seek bar position.
                if (u && videoReady) {
                    try { videoView.pause() } catch (e: Exception) {}
                    updatePlayButton(false)
                    videoView.seekTo(p); updateFrameInfo(p)
                }
            }
            override fun onStartTrackingTouch(s: SeekBar?) {}
            override fun onStopTrackingTouch(s: SeekBar?) {}
        })

        // The camera opens now if permission is already granted; otherwise it opens from
        // onRequestPermissionsResult.
        ensureCameraPermission()
        if (heatId > 0) loadHeat()
    }

    private fun bindViews() {
        etCode = findViewById(R.id.etCode)
        tvGroupInfo = findViewById(R.id.tvGroupInfo)
        tvRoleBadge = findViewById(R.id.tvRoleBadge)
        cardRole = findViewById(R.id.cardRole)
        cardJoin = findViewById(R.id.cardJoin)
        tvJoinStatus = findViewById(R.id.tvJoinStatus)
        tvSyncInfo = findViewById(R.id.tvSyncInfo)
        btnBtSpeaker = findViewById(R.id.btnBtSpeaker)
        panelA = findViewById(R.id.panelA)
        panelB = findViewById(R.id.panelB)
        textureA = findViewById(R.id.textureA)
        textureB = findViewById(R.id.textureB)
        tvCamHintA = findViewById(R.id.tvCamHintA)
        tvCamHintB = findViewById(R.id.tvCamHintB)
        tvRecordA = findViewById(R.id.tvRecordA)
        tvRecBadgeB = findViewById(R.id.tvRecBadgeB)
        tvT0A = findViewById(R.id.tvT0A)
        tvT0B = findViewById(R.id.tvT0B)
        btnFireStart = findViewById(R.id.btnFireStart)
        btnRecStart = findViewById(R.id.btnRecStart)
        btnRecStop = findViewById(R.id.btnRecStop)
        tvTimerB = findViewById(R.id.tvTimerB)
        btnMarkTime = findViewById(R.id.btnMarkTime)
        tvSplitCount = findViewById(R.id.tvSplitCount)
        splitsContainer = findViewById(R.id.splitsContainer)
        cardReplay = findViewById(R.id.cardReplay)
        videoView = findViewById(R.id.videoView)
        seekBar = findViewById(R.id.seekBar)
        tvFrameInfo = findViewById(R.id.tvFrameInfo)
        laneContainer = findViewById(R.id.laneContainer)
        tvLaneHint = findViewById(R.id.tvLaneHint)
        btnUploadResults = findViewById(R.id.btnUploadResults)
        btnUploadVideo = findViewById(R.id.btnUploadVideo)
        btnLocalStart = findViewById(R.id.btnLocalStart)
    }

    // ---------------- role & visibility ----------------

    private fun chooseRole(r: String) {
        // The role is set first because the sync thread sends it with join and every poll sends it
        // with the session request.
        role = r
        AppState.setRole(r)
        cardRole.visibility = View.GONE
        applyRole()
        openCamera()
        doSyncThenJoin()
        startPolling()
    }

    private fun applyRole() {
        // 只显示当前角色的面板
        tvRoleBadge.text = if (role == "A") "起点设备 A" else "终点设备 B"
        panelA.visibility = if (role == "A") View.VISIBLE else View.GONE
        panelB.visibility = if (role == "B") View.VISIBLE else View.GONE
        cardJoin.visibility = View.VISIBLE
        // 蓝牙音箱按钮只在设备 A 显示
        btnBtSpeaker.visibility = if (role == "A") View.VISIBLE else View.GONE
        // 相机预览绑定到对应面板的 TextureView
        val tex = if (role == "A") textureA else textureB
        // The listener reads currentTexture, so it follows whichever panel applyRole chose last.
        // If the surface already exists no availability callback will come, hence the direct
        // attach.
        tex.surfaceTextureListener = surfaceListener
        currentTexture = tex
        if (tex.isAvailable) attachPreview(tex)
        // 布局完成后按显示方向重设变换
        tex.post { applyTransformOnLayout(tex) }
    }

    /**
     * Returning true from the destroyed callback lets the TextureView release the SurfaceTexture
     * itself.
     */
    private val surfaceListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) { attachPreview(currentTexture) }
        override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) { applyTransform(currentTexture) }
        override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean = true
        override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
    }

    /**
     * These defaults hold until openCamera and recomputeOrientation overwrite them with the real
     * angle and the chosen preview size.
     */
    private var displayOrientation = 90
    private var previewWidth = 1280
    private var previewHeight = 720

    /**
     * 按显示方向变换相机预览：
     *  - 90 / 270：旋转后等比缩放，使画面铺满且不拉伸
     *  - 180：只旋转
     */
    private fun applyTransform(tv: TextureView?) {
        if (tv == null) return
        // Views not yet laid out are skipped, which is why callers post this again after layout.
        val w = tv.width.toFloat()
        val h = tv.height.toFloat()
        if (w <= 0f || h <= 0f) return
        val m = Matrix()
        val cx = w / 2f
        val cy = h / 2f
        when (displayOrientation) {
            90 -> {
                // 保比例缩放占满，再旋转
                val sx = w / previewHeight
                val sy = h / previewWidth
                val s = max(sx, sy)
                m.postRotate(displayOrientation.toFloat(), cx, cy)
                m.postScale(s, s, cx, cy)
            }
            270 -> {
                val sx = w / previewHeight
                val sy = h / previewWidth
                val s = max(sx, sy)
                m.postRotate(displayOrientation.toFloat(), cx, cy)
                m.postScale(s, s, cx, cy)
            }
            180 -> m.postRotate(180f, cx, cy)
        }
        // For 0 degrees the matrix stays identity, which clears any earlier rotation.
        tv.setTransform(m)
    }

    fun applyTransformOnLayout(tv: TextureView) {
        applyTransform(tv)
    }

    private fun attachPreview(tv: TextureView?) {
        // Needs both an open camera and an available SurfaceTexture and returns quietly otherwise;
        // the surface listener or applyRole call it again later. The posted second transform
        // catches a view size that settles after the preview starts.
        val cam = camera ?: return
        if (tv == null) return
        try {
            val st = tv.surfaceTexture ?: return
            cam.setPreviewTexture(st)
            cam.startPreview()
            applyTransform(tv)
            tv.post { applyTransformAfterAttach(tv) }
        } catch (e: Exception) { /* ignore */ }
    }

    fun applyTransformAfterAttach(tv: TextureView) = applyTransform(tv)

    /**
     * Recomputes the camera-to-display angle for the new rotation, then applies it once the view
     * has laid out again.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        recomputeOrientation()
        currentTexture?.post { applyTransform(currentTexture) }
    }

    // ---------------- sync & join ----------------

    private fun doSync() { tvSyncInfo.text = "对时中…"; doSyncThenJoin() }

    /**
     * Runs on a worker thread because Repo calls block. After the sync it joins with the measured
     * offset and asks for an immediate poll instead of waiting for the 600 ms cycle.
     */
    private fun doSyncThenJoin() {
        Thread {
            // 对时 5 次，取往返耗时最短的一次估算偏差
            var s: Long = Long.MAX_VALUE
            var o = 0L
            // Example: c0 = 1000, the server replies 1550, c1 = 1100, so rtt = 100 and the offset
            // is 1550 - (1000 + 50) = 500. The sample with the smallest rtt wins because its
            // midpoint guess is tightest. Failed samples are skipped, and if all five fail the
            // offset stays 0.
            for (i in 0 until 5) {
                try {
                    val c0 = System.currentTimeMillis()
                    val server = Repo.serverTime()
                    val c1 = System.currentTimeMillis()
                    val rtt = c1 - c0
                    val estOffset = server - (c0 + rtt / 2)
                    if (rtt < s) { s = rtt; o = estOffset }
                    Thread.sleep(50)
                } catch (_: Exception) {}
            }
            // The offset is stored before join, so joinedAtServer below is already in server time.
            offset = o
            calibrated = true
            runOnUiThread { showSyncOffset(o) }
            try {
                Repo.join(heatId, role, o)
                // If join throws, this stays 0, and onSession then treats every start on the
                // finish phone as stale. A resync keeps the first join time, so a start already
                // taken stays fresh.
                if (joinedAtServer == 0L) joinedAtServer = serverNow()  // 入局时的服务器时间
            } catch (_: Exception) {}
            runOnUiThread { pollSessionNow() }
        }.start()
    }

    /**
     * Positive offsets get an explicit plus sign; negative values already carry their minus.
     */
    fun showSyncOffset(o: Long) {
        val sign = if (o >= 0) "+" else ""
        tvSyncInfo.text = "本机与服务器偏差 ${sign}${o} ms（已补偿，不改手机时间）"
    }

    // ---------------- camera + recording ----------------

    private fun ensureCameraPermission() {
        // Camera and microphone are requested together under code 100, which
        // onRequestPermissionsResult checks.
        val ok = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        if (ok) openCamera()
        else requestPermissions(
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), 100
        )
    }

    private fun openCamera() {
        // Returns at once when a camera is already open, so the repeated calls from onCreate, the
        // permission result and chooseRole open only one camera.
        if (camera != null) return
        try {
            // Camera.open() with no id opens the first back-facing camera and returns null when
            // there is none; then no parameters are set and camera stays null.
            val cam = Camera.open()
            camera = cam
            if (cam != null) {
                recomputeOrientation()  // 同步设置好 displayOrientation
                // 选最接近 1280x720 的预览尺寸
                try {
                    val params = cam.parameters
                    val sizes = params.supportedPreviewSizes
                    // Picks the size with the smallest summed distance from 1280x720 in width and
                    // height: 1280x720 scores 0, and 1920x1080 scores 640 + 360 = 1000. The chosen
                    // size also feeds the scaling in applyTransform.
                    val pick = sizes.minByOrNull { s ->
                        kotlin.math.abs(s.width - 1280) + kotlin.math.abs(s.height - 720)
                    } ?: sizes.firstOrNull()
                    if (pick != null) {
                        params.setPreviewSize(pick.width, pick.height)
                        previewWidth = pick.width
                        previewHeight = pick.height
                        cam.parameters = params
                    }
                } catch (_: Exception) {}
            }
            tvCamHintA.visibility = View.GONE
            tvCamHintB.visibility = View.GONE
        } catch (e: Exception) {
            camera = null
            // Timing still works without a camera: startRecording only shows a message and returns
            // when camera is null.
            tvCamHintA.text = "无法打开摄像头：${e.message}\n可继续计时"
            tvCamHintB.text = "无法打开摄像头：${e.message}\n可继续计时"
        }
    }

    /** 根据当前屏幕旋转角计算相机 → 显示的补偿角度。 */
    @Suppress("DEPRECATION")
    private fun recomputeOrientation() {
        // Example for a back camera mounted at 90: portrait (rotation 0) gives (90 - 0 + 360) %
        // 360 = 90, and landscape rotation 90 gives 0. For a front camera at 270 in portrait, (360
        // - 270) % 360 = 90. Any failure falls back to 90.
        try {
            val info = Camera.CameraInfo()
            Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info)
            val rot = windowManager.defaultDisplay.rotation
            val degrees = when (rot) {
                Surface.ROTATION_90 -> 90
                Surface.ROTATION_180 -> 180
                Surface.ROTATION_270 -> 270
                else -> 0
            }
            displayOrientation = if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                (360 - ((info.orientation + degrees) % 360)) % 360
            } else {
                (info.orientation - degrees + 360) % 360
            }
        } catch (e: Exception) {
            displayOrientation = 90
        }
    }

    /**
     * Used when patching a finished clip, so the clip gets the angle current at stop time, not at
     * start time.
     */
    private fun getDisplayRotation(): Int = displayOrientation

    /**
     * 录制结束后直接改写 MP4 中 tkhd 盒子的 3x3 矩阵，使播放方向与预览一致。
     */
    private fun patchMp4Rotation(file: File, rotationDegrees: Int) {
        // Normalises any input into 0..359, so -90 becomes 270; 0 needs no rewrite. The whole file
        // is read into memory and scanned byte by byte for the first tkhd type tag that passes the
        // checks below.
        val deg = ((rotationDegrees % 360) + 360) % 360
        if (deg == 0) return
        try {
            RandomAccessFile(file, "rw").use { raf ->
                val len = raf.length().toInt()
                if (len < 64) return
                val data = ByteArray(len)
                raf.readFully(data)
                // 找 'tkhd' 盒子
                val tag = "tkhd".toByteArray()
                var pos = 0
                // The scan stops 8 bytes before the end so the 4-byte tag compare never reads past
                // the array.
                while (pos <= len - 8) {
                    var i = 0
                    var found = false
                    while (i < tag.size) {
                        if (data[pos + i] != tag[i]) break
                        if (i == tag.size - 1) { found = true }
                        i++
                    }
                    if (found && pos - 4 >= 0) {
                        // 'tkhd' 前四字节为盒子大小
                        val size = ((data[pos - 4].toInt() and 0xFF) shl 24) or
                                ((data[pos - 3].toInt() and 0xFF) shl 16) or
                                ((data[pos - 2].toInt() and 0xFF) shl 8) or
                                (data[pos - 1].toInt() and 0xFF)
                        // The box starts at the 4-byte size just before the tag, so it ends at pos
                        // - 4 + size. Sizes of 80 or less are skipped and the scan moves on; this
                        // includes 0 and 1, which the MP4 format uses for to-end and 64-bit sizes.
                        // Boxes that would run past the file are skipped the same way.
                        val boxEnd = pos - 4 + size
                        if (size > 80 && boxEnd <= len) {
                            // The byte after the tag is the full-box version. Counting from it,
                            // the matrix lies 40 bytes on for version 0 and 52 bytes on for
                            // version 1, whose time fields are 64-bit.
                            val version = data[pos + 4].toInt() and 0xFF
                            val matrixOffset = pos + 4 + (if (version == 1) 52 else 40)
                            // 盒子末尾 8 字节为宽高，宽度须大于 0
                            val widthPos = boxEnd - 8
                            if (widthPos > 0) {
                                // Audio tracks carry width 0, so this test passes over them and
                                // the scan continues to the video track.
                                val width = ((data[widthPos].toInt() and 0xFF) shl 24) or
                                        ((data[widthPos + 1].toInt() and 0xFF) shl 16) or
                                        ((data[widthPos + 2].toInt() and 0xFF) shl 8) or
                                        (data[widthPos + 3].toInt() and 0xFF)
                                if (width > 0 && matrixOffset + 36 <= len) {
                                    // 9 x 4 字节矩阵 (16.16 定点)
                                    val mat = when (deg) {
                                        // Entries are 16.16 fixed point, so 0x10000 is 1 and
                                        // -0x10000 is -1; the ninth entry uses the format's 2.30
                                        // fixed point, in which 0x40000000 is 1. Only the 36
                                        // matrix bytes are written in place, and the file length
                                        // never changes.
                                        90 -> intArrayOf(0, 0x10000, 0, -0x10000, 0, 0, 0, 0, 0x40000000)
                                        180 -> intArrayOf(-0x10000, 0, 0, 0, -0x10000, 0, 0, 0, 0x40000000)
                                        270 -> intArrayOf(0, -0x10000, 0, 0x10000, 0, 0, 0, 0, 0x40000000)
                                        else -> return
                                    }
                                    val bb = ByteBuffer.allocate(36).order(ByteOrder.BIG_ENDIAN)
                                    for (v in mat) bb.putInt(v)
                                    raf.seek(matrixOffset.toLong())
                                    raf.write(bb.array())
                                    Log.i("SportsMeet", "mp4 rotation patched to $deg")
                                    return
                                }
                            }
                        }
                    }
                    pos++
                }
                Log.w("SportsMeet", "mp4 rotation patch skipped")
            }
        } catch (e: Exception) {
            Log.e("SportsMeet", "patchMp4Rotation failed", e)
        }
    }

    // A：手动按「发令」发枪声 + 录 5 秒（T0 取服务器时间，供 B 同步）
    private fun fireStart() {
        // Every check runs before any side effect, so a refused press plays no sound and changes
        // no state. T0 is read after the gunshot start call returns.
        if (heatId == 0) { toast("请先加载组次"); return }
        // 终点设备 B 在线才能发令
        if (!linked) { toast("终点设备 B 未连接，无法发令。请等 B 机加入后再开始"); return }
        if (!calibrated) { toast("对时中…"); return }
        playGunshot()
        val t = serverNow()
        t0 = t
        tvT0A.text = "T0：${fmtTs(t)}"
        ui.removeCallbacks(ticker); ui.post(ticker)
        // The posted T0 is what the finish phone's poll picks up. A failed post is reported, but
        // recording still begins.
        Thread { postStartSignal(t) }.start()
        // The 5000 ms duration schedules autoStopStartRecording, and stopRecording then uploads
        // the clip on its own.
        startRecording("start", 5000)   // A 录 5 秒
        toast("发令！T0 = ${fmtTs(t)}")
    }

    fun postStartSignal(t: Long) {
        try { Repo.postStart(heatId, t) } catch (e: Exception) {
            runOnUiThread { showFireError(e) }
        }
    }

    fun showFireError(e: Exception) {
        toast("上报开始失败：${e.message}")
    }

    // B 本机开始：以当前服务器时间作 T0 开始计时并上报，同时开始录制终点
    private fun localStart() {
        // A second press is ignored once T0 is set. The start is posted in the background, and
        // failures are dropped.
        if (t0 > 0) { toast("已开始"); return }
        val t = serverNow()
        t0 = t
        tvT0B.text = "T0：${fmtTs(t)}"
        ui.removeCallbacks(ticker); ui.post(ticker)
        Thread { postLocalStart(t) }.start()
        startRecording("finish", 0)
        toast("本机开始计时")
    }

    fun postLocalStart(t: Long) {
        try { Repo.postStart(heatId, t) } catch (e: Exception) {}
    }

    /** 终点按「计时」：把当前服务器时间记为一个时间点，之后分配给道次。 */
    private fun markTime() {
        // Stores absolute server time, not elapsed time; fmtSec and assign subtract t0 when
        // showing it. Example: t0 = 50000 and a tap at 62340 shows 12.34 s.
        if (t0 <= 0) { toast("尚未发令，请等待起点设备"); return }
        val now = serverNow()
        splits.add(now)
        renderSplits()
        toast("记录第 ${splits.size} 个时间点：${fmtSec(now)}")
    }

    /**
     * 开始录制。
     * @param kind "start"=起点(A，显示在 A 面板)；"finish"=终点(B，显示在 B 面板)。
     * @param durationMs 大于 0 时到时自动停止起点录像。
     */
    private fun startRecording(kind: String, durationMs: Int) {
        // A call while already recording does nothing, and without a camera only a message is
        // shown.
        if (recording) return
        val cam = camera ?: run { toast("无摄像头，仅计时"); return }
        var rec: MediaRecorder? = null
        try {
            val dir = getExternalFilesDir(null) ?: filesDir
            // The file name carries the heat, the kind and local milliseconds, so each recording
            // gets its own file.
            val out = File(dir, "heat${heatId}_${kind}_${System.currentTimeMillis()}.mp4")
            rec = MediaRecorder()
            try { rec.setOrientationHint(displayOrientation) } catch (_: Exception) {}

            // The legacy Camera must be unlocked before MediaRecorder can use it. The setter order
            // after it (sources, output format, encoders, size, rate, file) follows the state
            // order MediaRecorder requires.
            cam.unlock()
            rec.setCamera(cam)
            rec.setAudioSource(MediaRecorder.AudioSource.MIC)
            rec.setVideoSource(MediaRecorder.VideoSource.CAMERA)
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            rec.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            rec.setVideoSize(1280, 720)
            rec.setVideoFrameRate(30)
            rec.setOutputFile(out.absolutePath)
            Log.i("SportsMeet", "rec start kind=$kind orientationHint=$displayOrientation preview=${previewWidth}x${previewHeight}")

            // 把 MediaRecorder 的预览绑定到对应面板的 TextureView
            val texture = if (kind == "start") textureA else textureB
            // Without an available surface, the recorder runs with no preview target.
            val st = texture.surfaceTexture
            if (st != null) rec.setPreviewDisplay(Surface(st))

            rec.prepare(); rec.start()
            recorder = rec; videoFile = out; recordKind = kind; recording = true
            // Read after start returns, so replay positions are measured from this moment.
            videoStartAbs = serverNow()
            videoReady = false   // 录制结束后才可回放

            if (kind == "start") {
                tvRecordA.text = "● 录像中 5s"
                setFireEnabled(false)
            } else {
                tvRecBadgeB.text = "● 录像中"
                btnRecStart.isEnabled = false; btnRecStop.isEnabled = true
            }
            // Only the start clip passes a duration; the finish clip runs until the stop button
            // calls stopRecording.
            if (durationMs > 0) ui.postDelayed({ autoStopStartRecording() }, durationMs.toLong())
        } catch (e: Exception) {
            // On failure the recorder is released and the camera is locked again, so the Camera
            // object returns to this process and a later attempt can unlock it.
            recording = false
            try { rec?.release() } catch (_: Exception) {}
            try { cam.lock() } catch (_: Exception) {}
            toast("录像不可用：${e.message}")
        }
    }

    /** 起点录像定时结束。 */
    private fun autoStopStartRecording() {
        // The timer may fire after the clip was stopped some other way or after a finish clip
        // started; both checks make it do nothing then.
        if (!recording || recordKind != "start") return
        stopRecording()
    }

    // ---------------- replay helpers ----------------

    /** 录像内位置(ms) -> 对应的绝对时间(ms)。 */
    private fun tVideo(elapsedMs: Long) = videoStartAbs + elapsedMs

    /** 把播放头当前位置对应的绝对时间采集为一个时间点。 */
    private fun captureAtPlayhead() {
        // The seek bar position is read as milliseconds into the clip. Example: videoStartAbs =
        // 60000 and progress 2500 add 62500, which is shown relative to T0 like a live tap.
        if (!videoReady) { toast("请先终止录像"); return }
        val abs = tVideo(seekBar.progress.toLong())
        splits.add(abs)
        renderSplits()
        toast("采录第 ${splits.size} 个时间点：${fmtSec(abs)}")
    }

    // ---------------- role & polling ----------------

    private fun pollSession() { Thread { try { fetchSession() } catch (_: Exception) {} }.start() }
    private fun pollSessionNow() { pollSession() }

    private fun fetchSession() {
        val s = Repo.session(heatId, role)
        runOnUiThread { onSession(s) }
    }

    /**
     * Applies one session snapshot. linked tracks the other device's presence, not this one's.
     */
    private fun onSession(s: Repo.SessionInfo) {
        linked = if (role == "A") s.bOnline else s.aOnline
        if (role == "A") {
            tvJoinStatus.text = if (s.bOnline) "终点设备已在线 ✓" else "等待终点设备加入…（B 未就位，无法发令）"
            // While recording, the fire button stays off and its label is left unchanged.
            setFireEnabled(s.bOnline && !recording)
            if (!recording) btnFireStart.text = if (s.bOnline) "🔫 开始发令（枪声 + 录像 5 秒）" else "⏳ 等待终点设备 B 接入…"
        } else {
            tvJoinStatus.text = if (s.aOnline) "起点设备已在线 ✓" else "等待起点设备加入…"
        }
        // A reported difference replaces the local offset text set by showSyncOffset.
        if (s.diffMs != null) tvSyncInfo.text = "两机时间差 ${s.diffMs} ms（已按服务器时间补偿）"

        // B：起点发令后自动取 T0 并录像；发令早于本机加入 1.5 秒以上视为旧的发令
        val srvStart = s.startTs
        // The start phone adopts a server T0 only when it has none, for example when the screen is
        // reopened mid-race.
        if (role == "A" && srvStart != null && srvStart > 0 && t0 == 0L) {
            t0 = srvStart; tvT0A.text = "T0：${fmtTs(srvStart)}"
        }
        if (role == "B") {
            if (srvStart != null && srvStart > 0) {
                // Example: joined at 100000, a start at 98600 counts as fresh because 98600 >=
                // 98500, while one at 98400 is stale. While joinedAtServer is still 0, no start
                // counts as fresh.
                val freshStart = joinedAtServer > 0 && srvStart >= joinedAtServer - 1500
                if (freshStart) {
                    if (t0 == 0L) {
                        t0 = srvStart; tvT0B.text = "T0：${fmtTs(srvStart)}"
                        toast("起点已发令，开始录像")
                    }
                    // The ticker is removed before each repost, so repeated polls keep only one
                    // timer loop.
                    if (!finished) { ui.removeCallbacks(ticker); ui.post(ticker) }
                    btnMarkTime.isEnabled = !finished
                    // videoFile stays null until a clip is started on this screen, so the finish
                    // clip starts once here.
                    if (!recording && videoFile == null) startRecording("finish", 0)
                    btnRecStop.isEnabled = recording
                } else {
                    // 发令早于本机加入：不自动开始
                    btnRecStop.isEnabled = false; btnMarkTime.isEnabled = false
                    if (!recording) { tvRecBadgeB.text = "等待起跑"
                        tvJoinStatus.text = "起点发令早于本机加入，等待新的发令…"
                    }
                }
            } else {
                btnRecStop.isEnabled = false; btnMarkTime.isEnabled = false
                if (!recording) { tvRecBadgeB.text = "等待起跑" }
            }
        }
    }

    /**
     * The flag check keeps a second 600 ms chain from starting if a role is chosen twice.
     */
    private fun startPolling() {
        if (polling) return
        polling = true
        ui.post(pollTask)
    }
    private fun stopPolling() { polling = false; ui.removeCallbacks(pollTask) }

    // ---------------- biz ----------------

    private fun loadHeat() {
        // A known heatId loads by id; otherwise the trimmed group code is used. Results are
        // applied on the UI thread, where heatId and eventId are replaced by the server's values.
        val code = etCode.text.toString().trim()
        if (heatId == 0 && code.isEmpty()) { toast("请输入组次码"); return }
        Thread {
            try {
                val d = if (heatId > 0) Repo.heatDetail(heatId) else Repo.groupCard(code)
                runOnUiThread { applyHeatDetail(d) }
            } catch (e: ApiClient.ApiException) {
                // ApiException messages are shown as they are.
                runOnUiThread { toast(e.message ?: "加载失败：${e.message}") }
            } catch (e: Exception) {
                runOnUiThread { toast("加载失败：${e.message}") }
            }
        }.start()
    }

    fun applyHeatDetail(d: HeatDetail) {
        heatId = d.heat.id
        eventId = d.heat.eventId
        detail = d
        renderHeat(d)
    }

    private fun renderHeat(d: HeatDetail) {
        val h = d.heat
        tvGroupInfo.text = "${h.eventName} ${h.gender} · 第 ${h.heatNo} 组 · ${h.round} · 组次码 ${h.groupCode}"
        // A start time already stored with the heat sets T0 on both panels, so a reload after
        // firing keeps timing from the same start.
        d.startTs?.let { if (it > 0) { t0 = it; tvT0A.text = "T0：${fmtTs(it)}"; tvT0B.text = "T0：${fmtTs(t0)}" } }
        renderLanes(d)
        if (role.isEmpty()) {
            // 尚未选角色时显示角色选择卡片
            cardRole.visibility = View.VISIBLE
        } else {
            // Reloading after a role is chosen reapplies the panels and the preview binding.
            applyRole()
        }
    }

    /** 渲染本组道次列表。 */
    private fun renderLanes(d: HeatDetail) {
        // Rows are rebuilt from scratch on each load. Lanes without an athlete get no row, so row
        // index and lane number can differ. The lane number is kept in the time field's tag, and
        // setLaneTime and uploadResults use it to find rows.
        laneContainer.removeAllViews()
        val inflater = LayoutInflater.from(this)
        for (ln in d.lanes) {
            if (ln.athleteId == null) continue   // 未编入运动员的道次跳过
            val row = inflater.inflate(R.layout.item_timing_lane, laneContainer, false)
            row.findViewById<TextView>(R.id.tvLaneNo).text = ln.laneNo.toString()
            row.findViewById<TextView>(R.id.tvLaneName).text = ln.athleteName
            row.findViewById<TextView>(R.id.tvLaneSub).text =
                ln.bibNo + (if (ln.bibNo.isNotEmpty()) " · " else "") + ln.collegeName
            val et = row.findViewById<EditText>(R.id.etLaneTime)
            et.tag = ln.laneNo
            // A score already saved on the server is shown as the starting text.
            if (ln.score.isNotEmpty()) et.setText(ln.score)
            // 点整行 = 选中本道次；点「分配」= 把最新未分配的时间点写入本道
            row.setOnClickListener { selectLane(ln.laneNo) }
            val btnAssign = row.findViewById<MaterialButton>(R.id.btnAssign)
            btnAssign.setOnClickListener { assignLatestTo(ln.laneNo) }
            laneContainer.addView(row)
        }
        tvLaneHint.text = "先点道次再分配"
    }

    fun selectLane(laneNo: Int) {
        // Rows are matched by the number shown in tvLaneNo. The selection is used by the per-split
        // assign buttons.
        selectedLane = laneNo
        // 高亮选中的道次行
        for (i in 0 until laneContainer.childCount) {
            val child = laneContainer.getChildAt(i)
            val no = (child.findViewById<TextView>(R.id.tvLaneNo)).text.toString().toIntOrNull()
            child.setBackgroundColor(
                if (no == laneNo) 0x1A0B6E4F else Color.TRANSPARENT
            )
        }
        tvLaneHint.text = "已选 ${laneNo} 道"
    }

    /**
     * selectedLane is null until a row is tapped. assigned maps lane number to its split.
     * assignedSplits holds every split value handed out, and reassigning a lane leaves the earlier
     * split in that set.
     */
    private var selectedLane: Int? = null
    private val assigned = HashMap<Int, Long>()
    private val assignedSplits = HashSet<Long>()

    fun assignLatestTo(laneNo: Int) {
        // 给指定道次分配「最近一个尚未分配」的时间点
        val next = splits.lastOrNull { it !in assignedSplits }
        if (next == null) { toast("没有可分配的时间点，请先「计时」或「采录」"); return }
        assign(laneNo, next)
    }

    /**
     * The split argument holds an absolute server time. It becomes seconds after T0 with two
     * decimals (62340 - 50000 gives 12.34), or 0.00 without a T0. The lane's time field is
     * overwritten, and the split list is redrawn so its button shows as assigned.
     */
    private fun assign(laneNo: Int, split: Long) {
        assigned[laneNo] = split
        assignedSplits.add(split)
        val sec = if (t0 > 0) (split - t0) / 1000.0 else 0.0
        setLaneTime(laneNo, String.format("%.2f", sec))
        renderSplits()
        toast("已分配给 ${laneNo} 道：${String.format("%.2f", sec)}s")
    }

    /**
     * Every row is rebuilt on each call, in recording order. Identical timestamps share one set
     * entry, so assigning one disables both.
     */
    private fun renderSplits() {
        splitsContainer.removeAllViews()
        tvSplitCount.text = "已记录 ${splits.size} 个时间点"
        val inflater = LayoutInflater.from(this)
        splits.forEachIndexed { idx, e ->
            val row = inflater.inflate(R.layout.item_split, splitsContainer, false)
            row.findViewById<TextView>(R.id.tvSplitIndex).text = "第${idx + 1}"
            row.findViewById<TextView>(R.id.tvSplitTime).text = fmtSec(e)
            val assigned = e in assignedSplits
            val btn = row.findViewById<MaterialButton>(R.id.btnSplitAssign)
            btn.text = if (assigned) "已分配" else "→ 分配"
            btn.isEnabled = !assigned
            // The click uses the lane selected when it is pressed, not the one selected when the
            // row was drawn.
            btn.setOnClickListener {
                val sel = selectedLane
                if (sel == null) { toast("请先点选一名运动员道次") } else assign(sel, e)
            }
            splitsContainer.addView(row)
        }
    }

    /**
     * Posts each row's field text as the result string, skipping empty fields and lanes not found
     * in detail. Each lane posts separately, so one failure does not stop the rest, and the final
     * message reports both counts.
     */
    private fun uploadResults() {
        val d = detail ?: return
        if (heatId == 0) { toast("请先加载组次"); return }
        Thread { saveResults(d) }.start()
    }

    fun saveResults(d: HeatDetail) {
        var ok = 0; var fail = 0
        for (ch in 0 until laneContainer.childCount) {
            val child = laneContainer.getChildAt(ch)
            val et = child.findViewById<EditText>(R.id.etLaneTime)
            // The tag is the Int lane number set in renderLanes.
            val laneNo = et.tag as Int
            val t = et.text.toString().trim()
            if (t.isEmpty()) continue
            val ln = d.lanes.find { it.laneNo == laneNo } ?: continue
            try {
                Repo.saveResult(heatId, eventId, laneNo, ln.athleteId, t, AppState.username)
                ok++
            } catch (e: Exception) { fail++ }
        }
        runOnUiThread {
            toast(if (fail == 0) "已上传 $ok 条成绩" else "上传 $ok 条，失败 $fail 条")
        }
    }

    private fun uploadVideo() {
        val f = videoFile
        val kind = if (recordKind == "start") "start" else "finish"
        // videoDurationMs is filled only when the finish clip's replay prepares; otherwise this
        // upload sends 0.
        if (f != null && f.exists()) { uploadVideoFile(f, kind, videoDurationMs); return }
        toast("暂无录像")
    }

    private fun uploadVideoFile(f: File, kind: String, durationMs: Int) {
        toast("录像上传中…")
        Thread { sendVideoUpload(kind, f, durationMs) }.start()
    }

    fun sendVideoUpload(kind: String, f: File, durationMs: Int) {
        try {
            Repo.uploadVideo(heatId, kind, f, durationMs)
            runOnUiThread { toast("录像已上传（$kind）") }
        } catch (e: Exception) {
            runOnUiThread { showUploadFailure(e) }
        }
    }

    fun showUploadFailure(e: Exception) {
        toast("录像上传失败：${e.message}")
    }

    private fun playGunshot() {
        try {
            // The previous player is released first so repeated firing leaves no old players; the
            // new one stays in gunPlayer until the next shot or onDestroy.
            gunPlayer?.release()
            val aa = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            // USAGE_MEDIA plays the shot on the media stream, which a connected Bluetooth speaker
            // receives.
            gunPlayer = MediaPlayer.create(this, R.raw.gunshot).apply {
                setAudioAttributes(aa)
                setVolume(1f, 1f)
                start()
            }
        } catch (e: Exception) {
            toast("枪声播放失败：${e.message}")
        }
    }
    private var gunPlayer: MediaPlayer? = null

    private fun stopRecording() {
        if (!recording) return
        // Stop and release errors are swallowed so the flags are always reset and the camera is
        // relocked.
        try { recorder?.stop() } catch (_: Exception) {}
        try { recorder?.release() } catch (_: Exception) {}
        recorder = null; recording = false
        try { camera?.lock() } catch (_: Exception) {}
        // 录制结束后把 MP4 的旋转矩阵改成当前显示方向
        val kind = recordKind
        val f = videoFile
        // The rotation patch runs on the UI thread after the recorder has released the file.
        if (f != null && f.exists()) patchMp4Rotation(f, getDisplayRotation())
        if (kind == "start") {
            tvRecordA.text = "已停止（5s）"; setFireEnabled(linked)
            // A 的 5 秒录像直接上传
            if (f != null && f.exists()) {
                uploadVideoFile(f, "start", 5000)
            }
        } else {
            tvRecBadgeB.text = "已结束"; finished = true
            btnRecStart.isEnabled = false; btnRecStop.isEnabled = false; btnMarkTime.isEnabled = false
            // Freezes the timer at the moment of the stop.
            if (t0 > 0) { ui.removeCallbacks(ticker); tvTimerB.text = String.format("%.3f", (serverNow() - t0) / 1000.0) }
            // 装载回放
            if (f != null && f.exists()) {
                videoReady = true
                // Reset to 0 and refilled by the prepared listener below.
                videoDurationMs = 0
                cardReplay.visibility = View.VISIBLE
                seekBar.progress = 0
                tvFrameInfo.text = "正在载入录像…"
                videoView.setOnErrorListener { _, what, extra ->
                    toast("录像播放失败（$what/$extra）")
                    Log.e("SportsMeet", "video error what=$what extra=$extra")
                    true
                }
                videoView.setOnPreparedListener { mp ->
                    videoDurationMs = mp.duration
                    // A zero-length clip still gets a max of 1 so the seek bar has a range. The
                    // frame count assumes 33 ms per frame.
                    seekBar.max = if (mp.duration < 1) 1 else mp.duration
                    tvFrameInfo.text = "时长 ${mp.duration / 1000} 秒 · 约 ${mp.duration / 33} 帧"
                    // Looping lets playback wrap back to the start. Seeking to 1 ms and pausing
                    // shows the first frame instead of a blank view.
                    try { mp.isLooping = true } catch (_: Exception) {}
                    try {
                        videoView.seekTo(1); videoView.pause(); updatePlayButton(false)
                        Log.i("SportsMeet", "video prepared, paused at frame 1 dur=${mp.duration}")
                    } catch (e: Exception) { Log.e("SportsMeet", "video prepare failed", e) }
                }
                videoView.setVideoPath(f.absolutePath)
                videoView.requestFocus()
                toast("录像已生成，可回放逐帧找冲线")
            }
        }
    }

    private fun setFireEnabled(enabled: Boolean) {
        btnFireStart.isEnabled = enabled
        // Background and text colors swap with the enabled state, so the disabled fire button
        // looks visibly different.
        val bg = if (enabled) R.color.accent else R.color.textLight
        val fg = if (enabled) R.color.textPrimary else R.color.white
        btnFireStart.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, bg))
        btnFireStart.setTextColor(ContextCompat.getColor(this, fg))
    }

    private fun openBluetooth() {
        try {
            val am = getSystemService(AUDIO_SERVICE) as AudioManager
            // The A2DP state only picks the message; the Bluetooth settings screen opens in both
            // cases.
            if (am.isBluetoothA2dpOn) toast("蓝牙音箱已连接，枪声会从音箱播放")
            else toast("请连接蓝牙音箱后返回")
            startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
        } catch (e: Exception) { toast("无法打开蓝牙设置") }
    }

    private fun onPlayPauseClick() = togglePlay()
    private fun onPrevFrameClick() = stepFrame(-1)
    private fun onNextFrameClick() = stepFrame(1)
    /**
     * These buttons change the step size, not the playback speed.
     */
    private fun onStep16Click() { frameStepMs = 16; toast("步长 16ms") }
    private fun onStep33Click() { frameStepMs = 33; toast("步长 33ms") }
    private fun onStep66Click() { frameStepMs = 66; toast("步长 66ms") }

    /** 逐帧步进：step=±1，步长=当前 frameStepMs（16/33/66ms）。 */
    private fun stepFrame(step: Int) {
        // Example: progress 1000, step -1 and 33 ms give 967. Results are clamped to 0..max, so
        // stepping back from 10 lands on 0.
        if (!videoReady) { toast("请先结束比赛"); return }
        try { videoView.pause() } catch (e: Exception) {}
        updatePlayButton(false)
        var np = seekBar.progress + step * frameStepMs
        np = np.coerceIn(0, seekBar.max)
        seekBar.progress = np
        videoView.seekTo(np)
        updateFrameInfo(np)
    }

    /** 播放 / 暂停切换。 */
    private fun togglePlay() {
        // Each toggle also updates the button label so it matches the actual state.
        if (!videoReady) { toast("请先结束比赛"); return }
        try {
            if (videoView.isPlaying) { videoView.pause(); updatePlayButton(false) }
            else { videoView.start(); updatePlayButton(true) }
        } catch (e: Exception) {}
    }

    /** 显示当前播放时间、帧号及对应的绝对时间。 */
    private fun updateFrameInfo(posMs: Int) {
        // The frame number assumes 30 fps, so 1000 ms is about frame 30. The absolute time uses
        // the same mapping as capture, so the shown value is what capture would record.
        val frame = posMs / 33
        val abs = tVideo(posMs.toLong())
        tvFrameInfo.text = "时间 ${posMs} ms · 约第 ${frame} 帧 · 采录对应绝对时间 ${fmtSec(abs)}"
    }

    /** 切换播放/暂停按钮文字。 */
    private fun updatePlayButton(isPlaying: Boolean) {
        findViewById<MaterialButton>(R.id.btnPlayPause)?.text = if (isPlaying) "⏸ 暂停" else "▶ 播放"
    }

    // ---------------- helpers ----------------

    private fun serverNow(): Long = System.currentTimeMillis() + offset

    /**
     * Formats with the device's default locale and time zone, showing an absolute millisecond
     * value as wall-clock time.
     */
    private fun fmtTs(ms: Long): String =
        SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date(ms))

    /**
     * Before a start exists there is nothing to subtract, so absolute times are shown as clock
     * times instead.
     */
    private fun fmtSec(serverMs: Long): String =
        if (t0 > 0) String.format("%.2f s", (serverMs - t0) / 1000.0) else fmtTs(serverMs)

    private fun setLaneTime(laneNo: Int, t: String) {
        // The row is found by the lane number stored in the field tag; a lane with no row is
        // ignored.
        for (i in 0 until laneContainer.childCount) {
            val child = laneContainer.getChildAt(i)
            val et = child.findViewById<EditText>(R.id.etLaneTime)
            if (et.tag == laneNo) { et.setText(t); return }
        }
    }

    fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    private fun onBackClick() { finish() }
    private fun onLoadClick() { loadHeat() }
    private fun onRoleAClick() { chooseRole("A") }
    private fun onRoleBClick() { chooseRole("B") }
    private fun onResyncClick() { doSync() }
    private fun onBluetoothClick() { openBluetooth() }
    private fun onFireStartClick() { fireStart() }
    private fun onStopRecordClick() { stopRecording() }
    private fun onMarkTimeClick() { markTime() }
    private fun onUploadResultsClick() { uploadResults() }
    private fun onUploadVideoClick() { uploadVideo() }
    private fun onCaptureClick() { captureAtPlayhead() }
    override fun onDestroy() {
        // 退出时通知服务端本机离开该组
        try {
            // Leave is sent on its own thread with heatId and role copied into locals. Polling and
            // the ticker are then stopped so no callbacks touch destroyed views, and the recorder,
            // camera and gun player are released.
            if (heatId > 0 && role.isNotEmpty()) {
                val id = heatId
                val r = role
                Thread { try { Repo.leave(id, r) } catch (_: Exception) {} }.start()
            }
        } catch (_: Exception) {}
        stopPolling()
        super.onDestroy()
        ui.removeCallbacks(ticker)
        try { recorder?.stop() } catch (_: Exception) {}
        try { recorder?.release() } catch (_: Exception) {}
        recorder = null
        try { camera?.release() } catch (_: Exception) {}
        camera = null
        try { gunPlayer?.release() } catch (_: Exception) {}
        gunPlayer = null
    }

    override fun onRequestPermissionsResult(req: Int, perms: Array<out String>, res: IntArray) {
        super.onRequestPermissionsResult(req, perms, res)
        // Only request code 100 and the first result, the camera, are checked, so a denied
        // microphone still lets the camera open.
        if (req == 100 && res.isNotEmpty() && res[0] == PackageManager.PERMISSION_GRANTED) openCamera()
    }
}
