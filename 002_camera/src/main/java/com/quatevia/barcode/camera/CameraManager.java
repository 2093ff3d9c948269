/*
 * Runs a singleton that drives the legacy android.hardware.Camera for barcode scanning. It opens
 * the selected camera on a background HandlerThread and streams preview frames into an offscreen
 * SurfaceTexture. While a decoding flag is set, it copies each preview frame and posts it to a
 * decode thread. Each decode task may measure illumination through AEMgr, calls
 * DecodeEngine.decode only when the illumination average reaches a threshold, and sends a
 * non-empty result to DecodeCallback before it stops decoding. cameraLock makes openCamera wait
 * for a pending release, previewLock lets only one session timeout be scheduled per session, and a
 * per-frame watchdog calls DecodeEngine.kill when a decode runs past watchdogTimeoutMs.
 */
package com.quatevia.barcode.camera;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Surface;
import android.view.WindowManager;

import com.quatevia.barcode.AEMgr;
import com.quatevia.barcode.AeResult;
import com.quatevia.barcode.BarcodeUtils;
import com.quatevia.barcode.DecodeEngine;
import com.quatevia.barcode.DecodeResult;
import com.quatevia.barcode.SaveMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("Deprecation")
public class CameraManager {
    /**
     * The single shared instance. getInstance sets it, close clears it, and checkNotClosed treats
     * null as closed, so guarded methods throw after close.
     */
    private static CameraManager instance = null;

    private Resolution resolution;
    /**
     * Open means no release is in progress. releaseCamera closes it before it starts a release,
     * releaseCameraSynchronous reopens it after Camera.release, and openCamera waits on it for up
     * to openTimeoutMs.
     */
    private ConditionVariable cameraLock; //camera lock between openCamera and releaseCamera function.
    /**
     * The first decodeFrame of a session closes it and schedules the timeout. stopDecoding, a
     * successful decode and DecodeTimeOutRunnable reopen it.
     */
    private ConditionVariable previewLock; //keeps at most one decode timeout pending

    private CameraId cameraType;
    /**
     * Records what the caller asked for: startPreview sets it and stopPreview clears it.
     * switchCamera restarts preview on the new camera if this or previewStarted was set.
     */
    private boolean previewRequested;
    /**
     * True only after Camera.startPreview has succeeded. stopPreview does its teardown only while
     * this is set.
     */
    private boolean previewStarted;

    /**
     * Runs camera open, stop-preview and release tasks. openCamera compares the current thread
     * with this one so that it opens inline instead of waiting on its own queue.
     */
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;


    /**
     * Holds the DecodeTimeOutRunnable for the current session, which stopDecoding and a successful
     * decode cancel.
     */
    private HandlerThread decodeTimeOutThread;
    private Handler decodeTimeOutHandler;

    private HandlerThread imageThread;
    private Handler imageHandler;
    /**
     * Runs FrameDecodeTask one at a time, so decodes never overlap. decodeFrame empties this queue
     * after each frame, so stale frames are dropped.
     */
    private HandlerThread decodeThread;
    private Handler decodeHandler;

    /**
     * Runs one TimeoutWatchdog per decoded frame. decodeFrame and the watchdog clear its queue
     * when they finish.
     */
    private HandlerThread timeOutThread;
    private Handler timeOutHandler;


    private Handler secondaryMainHandler;
    private Handler mainLooperHandler;

    //Default value is 5000
    private long openTimeoutMs = 5000;
    //Default value is 1500
    private long openWaitMs = 1500;

    //Default value is 100
    private long closeWaitMs = 100;

    //Default value is 50
    private long settleDelayMs = 50;


    /**
     * Stays false, so stopCameraPreview and closeCamera post the stop and release work to the
     * background thread instead of blocking the caller.
     */
    private boolean releaseSynchronously;


    /**
     * new Handler() binds to the looper of the thread that runs the constructor, so that thread
     * must have a Looper. Delayed auto-focus runnables run there.
     */
    private Handler delayHandler;

    //Default value is 500
    private long autoFocusDelayMs = 500;

    private Context context;
    private DecodeCallback decodeCallback;
    private TimeoutCallback timeoutCallback;

    private AEMgr aeManager;
    private SaveMode saveMode;
    private Vibrator vibrator;

    //Default value is 300ms;
    private long watchdogTimeoutMs = 300;
    /**
     * Gate for decoding: decodeFrame decodes only when currentIllAvg >= illAvgThreshold. Both
     * start at 50, so with AE off every frame passes. With AE on, currentIllAvg holds the last
     * frame's measurement, and a value of 42 would skip the decode.
     */
    private int defaultIllAvg = 50;
    private int illAvgThreshold = defaultIllAvg;
    private int currentIllAvg = defaultIllAvg;
    //Default value is 2000ms;
    private long decodeTimeoutMs = 2000;

    /**
     * Written by CameraOpenTask with the duration of the most recent background open.
     */
    private long cameraOpenCostMs =0;


    /**
     * These three flags decide whether startDecoding, stopDecodingFlag, the success path and the
     * timeout touch AE, the flash and the aimer.
     */
    private boolean aeEnabled;
    private boolean torchEnabled;
    private boolean aimerEnabled;


    /**
     * The only buffer handed to the camera through addCallbackBuffer. Its 1920*1080*3/2 =
     * 3,110,400 bytes are the size of a 12-bit-per-pixel YUV frame at 1920x1080. onPreviewFrame
     * clones the data and then hands this buffer back to the camera.
     */
    private final byte[] frameBuffer = new byte[1920 * 1080 * 3 / 2];
    private Object frameLock = new Object();
    private Object decodeLock = new Object();


    private CameraControl cameraControl;

    private FocusMode focusMode;
    /**
     * Preview is routed to this offscreen texture, so Camera.startPreview has a target without any
     * visible view.
     */
    private SurfaceTexture previewTexture;

    private boolean receiverRegistered;
    /**
     * Set in startDecoding. The success path measures the total cost of a decode from here.
     */
    private long decodeStartTime;


    /**
     * Selects the camera by its index in the Camera.getNumberOfCameras() order. hasCamera and
     * openCameraSynchronous compare the constants directly with indices 0, 1 and 2.
     */
    public enum CameraId {
        Camera0(0),Camera1(1),Camera2(2);
        private int cameraIndex;
        CameraId(int intIndex) {
            cameraIndex = intIndex;
        }
    }

    /**
     * This interface is used to return the final decoding result.
     */
    public static interface DecodeCallback {
        /**
         * Called when a frame is successfully decoded
         * and call back.
         *
         * @param dr A DecodeResult instance is returned
         */
        public void receivedDecodedData(DecodeResult dr);
    }

    /**
     * Invoked on decodeTimeOutThread by DecodeTimeOutRunnable, and only when decoding is still
     * active once the session timeout elapses.
     */
    public static interface TimeoutCallback {
        /**
         * Called when the decoding timeout.
         *
         */
        public void timeoutCallBack();
    }

    /**
     * Default mode, set again by enableDecodeRestart. Screen-on starts decoding, and a timeout
     * stops it.
     */
    private boolean decodeOnRestart;
    /**
     * Toggle mode. Screen-on flips decoding on or off, and a timeout switches the aimer and torch
     * back on without stopping decoding. Only the constructor and enableDecodeRestart write these
     * two fields.
     */
    private boolean pendingRestart;

    /**
     * Lazy creation: the first call fixes the Context, and later calls ignore their argument until
     * close clears the instance.
     */
    public static CameraManager getInstance(Context context) {
        if (instance == null) {
            instance = new CameraManager(context);
        }
        return instance;
    }

    /**
     * Starts every worker thread before CameraController is created, so the posting handlers exist
     * before the first openCamera. It also registers the screen-on receiver, which stays
     * registered until unregisterReceiver or close runs.
     */
    private CameraManager(Context context) {
        this.context = context;
        this.releaseSynchronously = false;
        this.resolution = Resolution.Resolution_1280x800;
        this.cameraLock = new ConditionVariable(true);
        this.previewLock = new ConditionVariable(true);
        this.cameraType = CameraId.Camera0;
        this.previewRequested = false;
        this.previewStarted = false;
        this.torchEnabled = false;
        this.aimerEnabled = false;
        this.aeEnabled = false;
        this.focusMode = FocusMode.Focus_Normal;
        this.illAvgThreshold = defaultIllAvg;
        this.currentIllAvg = defaultIllAvg;
        this.vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
        this.previewTexture = new SurfaceTexture(10);
        this.mainLooperHandler = new Handler(Looper.getMainLooper());
        this.secondaryMainHandler = new Handler(Looper.getMainLooper());
        this.delayHandler = new Handler();
        this.startBackgroundThread();
        this.startTimeOutThread();
        this.startImageThread();
        this.startDecodeTimeOutThread();
        this.cameraControl = new CameraController();
        this.aeManager = new AEMgr();
        this.aeManager.initialize(0, 50, 0, 56, 90);
        this.saveMode = SaveMode.NOTSAVE;
        this.decodeOnRestart = true;
        this.pendingRestart = false;

        this.context.registerReceiver(this.screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        this.receiverRegistered = true;
    }
    /**
     * Starts or toggles decoding when a broadcast arrives while the camera is open.
     */
    private BroadcastReceiver screenReceiver =new BroadcastReceiver() {
        // Acts only while a camera is open. In default mode each screen-on starts decoding; in
        // toggle mode it stops decoding if active and starts it otherwise.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (cameraControl.isCameraOpen()) {
                if (decodeOnRestart) {
                    startDecoding();
                } else if (pendingRestart) {
                    if (isDecoding())
                        stopDecoding();
                    else
                        startDecoding();
                }
            }
        }
    };

    /**
     * Unregister receivers.
     */
    public void unregisterReceiver() {
        // The flag stops a second call from passing an unregistered receiver to
        // Context.unregisterReceiver, which throws IllegalArgumentException.
        if (receiverRegistered) {
            context.unregisterReceiver(screenReceiver);
            receiverRegistered = false;
        }
    }
    /**
     * Restart decoding whenever the receiver is triggered.
     * This mode is the default.
     */
    public void enableDecodeRestart() {
        // Clears pendingRestart as well, so the receiver and the timeout never see both modes at
        // once.
        this.decodeOnRestart = true;
        this.pendingRestart = false;
    }

    public boolean isDecoding() {
        return cameraControl.isDecodingActive();
    }

    public void setSaveMode(SaveMode saveMode) {
        this.saveMode = saveMode;
    }

    /**
     * Set the timeout for decoding.If the decoding exceeds the
     * timeout preset.You would get the callback and not decode
     * any more.
     *
     */
    public void setDecodeTimeout(long decodeTimeout) {
        // Value in milliseconds. It is read when the first frame of a session schedules the
        // timeout, so a change takes effect from the next session.
        this.decodeTimeoutMs = decodeTimeout;
    }


    /**
     * Start the torch.
     *
     */
    public void flashOn() {
        // Flash control goes through AEMgr, not through Camera.Parameters.
        this.aeManager.setFlashOn(true);
    }

    /**
     * Stop the torch.
     *
     */
    public void flashOff() {
        this.aeManager.setFlashOn(false);
    }

    /**
     * Open the aimer.
     *
     */
    public void aimerOn() {
        this.aeManager.setAimerOn(true);
    }

    /**
     * Stop the aimer.
     *
     */
    public void aimerOff() {
        this.aeManager.setAimerOn(false);
    }

    /**
     * If the handler was never created, the task is not run; the call only logs.
     */
    private void postToBackground(Runnable runnable) {
        if (this.backgroundHandler != null) {
            CameraLog.debug("DL", "this.mCameraBackgroundHandler.post(runnable):" + runnable);
            this.backgroundHandler.post(runnable);
        } else {
            CameraLog.debug("DL", "mCameraBackgroundHandler is null!");
        }
    }

    /**
     * Schedule an auto-focus after a short delay.
     *
     */
    public void scheduleAutoFocus() {
        // The focus attempt runs after autoFocusDelayMs on delayHandler's thread, not on the
        // caller's thread.
        this.checkNotClosed();
        this.cameraControl.scheduleAutoFocusDelayed();
    }

    /**
     * closeCamera runs first, while the threads are alive, because the stop and release work is
     * posted to the background thread. quitSafely still runs messages that are already due, so
     * that posted work completes. A second close throws, because instance is then null.
     */
    public void close() {
        CameraLog.debug("DL", "closeSharedObject()");
        this.checkNotClosed();
        this.closeCamera();
        this.unregisterReceiver();
        this.backgroundThread.quitSafely();
        this.decodeThread.quitSafely();
        this.imageThread.quitSafely();
        this.timeOutThread.quitSafely();
        this.decodeTimeOutThread.quitSafely();
        instance = null;
    }

    /**
     * Start a background thread.
     *
     */
    public synchronized void startBackgroundThread() {
        // Also starts the decode thread. The early return when the background thread exists skips
        // the decode-thread check, which works because both threads are created together here.
        CameraLog.debug("DL", "startBackgroundThread()");
        if (this.backgroundThread != null) {
            CameraLog.debug("DL", "Background thread already started!");
            return;
        }
        this.backgroundThread = new HandlerThread("CameraBackground", Process.THREAD_PRIORITY_BACKGROUND);
        this.backgroundThread.start();
        this.backgroundHandler = new Handler(this.backgroundThread.getLooper());

        CameraLog.debug("DL", "startDecodeBackgroundThread()");
        if (this.decodeThread != null) {
            CameraLog.debug("DL", "The Decode thread already started!");
            return;
        }
        this.decodeThread = new HandlerThread("DoDocodeBackground", Process.THREAD_PRIORITY_BACKGROUND);
        this.decodeThread.start();
        this.decodeHandler = new Handler(this.decodeThread.getLooper());
    }

    /**
     * Start a thread of saving image.
     *
     */
    public synchronized void startImageThread() {
        CameraLog.debug("DL", "startImageThread()");
        if (this.imageThread != null) {
            CameraLog.debug("DL", "save Image thread already started!");
            return;
        }
        this.imageThread = new HandlerThread("ImageBackground", Process.THREAD_PRIORITY_BACKGROUND);
        this.imageThread.start();
        this.imageHandler = new Handler(this.imageThread.getLooper());
    }

    /**
     * Set the timeout callback object. The timeout agreement interface will be called
     * when the decoding timeout.
     *
     */
    public void setTimeoutCallback(TimeoutCallback timeoutCallback) {
        CameraLog.debug("DL", "setTimeoutCallback(" + timeoutCallback + ")");
        this.checkNotClosed();
        this.timeoutCallback = timeoutCallback;
    }

    /**
     * Does nothing if called again, because the thread field is already set.
     */
    public synchronized void startDecodeTimeOutThread() {
        CameraLog.debug("DL", "startDecodeTimeOutThread()");
        if (this.decodeTimeOutThread != null) {
            CameraLog.debug("DL", "decode time out thread already started!");
            return;
        }
        this.decodeTimeOutThread = new HandlerThread("DecodeTimeOutBackground", Process.THREAD_PRIORITY_BACKGROUND);
        this.decodeTimeOutThread.start();
        this.decodeTimeOutHandler = new Handler(this.decodeTimeOutThread.getLooper());
    }

    public synchronized void startTimeOutThread() {
        if (this.timeOutThread != null) {
            CameraLog.debug("DL", "time out thread already started!");
            return;
        }
        this.timeOutThread = new HandlerThread("timeOutThread", Process.THREAD_PRIORITY_BACKGROUND);
        this.timeOutThread.start();
        this.timeOutHandler = new Handler(this.timeOutThread.getLooper());
    }
    /**
     * Returns Camera.CameraInfo objects in index order, one for each camera the device reports.
     */
    public List getCameraInfos() {
        List cameraInfos = new ArrayList();

        int key = 0;
        for (int cnt = Camera.getNumberOfCameras(); key < cnt; ++key) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(key, cameraInfo);
            cameraInfos.add(cameraInfo);
        }
        return cameraInfos;
    }

    /**
     * Whether to switch the flash on while decoding.

     */
    public void setTorchEnabled(boolean enabled) {
        torchEnabled = enabled;
    }

    /**
     * Open or close the application of the AE algorithm while decoding.

     */
    public void setAeEnabled(boolean enabled) {
        // Turning AE off resets both illumination values to 50 so that every frame passes the
        // gate. Turning it on keeps the old values until decodeFrame measures the next frame.
        aeEnabled = enabled;
        if (!enabled) {
            illAvgThreshold = defaultIllAvg;
            currentIllAvg = defaultIllAvg;
        }
    }

    /**
     * Whether to switch the aimer on while decoding.

     */
    public void setAimerEnabled(boolean enabled) {
        aimerEnabled = enabled;
    }

    public void setVerboseLogging(boolean verbose) {
        if (verbose) {
            CameraLog.setLevel(CameraLog.VERBOSE);
        } else {
            CameraLog.setLevel(CameraLog.ERROR);
        }
    }

    /**
     * Returns false when the device has no camera at that index. Otherwise the new camera is
     * reopened only if a camera was open.
     */
    public boolean switchCamera(CameraId ct) {
        this.checkNotClosed();
        return this.cameraControl.switchCamera(ct);
    }

    /**
     * Start the preview.
     *
     */
    public void startCameraPreview() {
        CameraLog.debug("DL", "startCameraPreview()");
        this.checkNotClosed();
        this.cameraControl.startPreview();
    }

    /**
     * Stop the preview.
     *
     */
    public void stopCameraPreview() {
        this.checkNotClosed();
        this.cameraControl.stopPreview(this.releaseSynchronously);
    }

    /**
     * Close the camera.
     *
     */
    public void closeCamera() {
        // stopDecoding runs first, so no new frames are queued and the aimer, torch and AE are
        // turned off. If preview was running, stopCameraPreview already starts the release; the
        // releaseCamera below then finds the lock closed and does nothing. If preview was not
        // running, it performs the release itself.
        CameraLog.debug("DL", "closeCamera()");
        this.checkNotClosed();
        this.stopDecoding();
        this.stopCameraPreview();
        this.cameraControl.releaseCamera(this.releaseSynchronously);
    }

    private void checkNotClosed() {
        if (instance == null) {
            CameraLog.debug("DL", "Shared object has already been closed!");
            throw new IllegalStateException("Shared object has already been closed!");
        }
    }

    /**
     * Stop decoding preview frames and switch off the aimer, flash and AE if enabled.
     *
     */
    public synchronized void stopDecoding() {
        // Besides clearing the flag, stopDecodingFlag turns off the aimer, torch and AE. The
        // session timeout is cancelled and previewLock reopened, so the next session's first frame
        // schedules a fresh timeout.
        CameraLog.debug("DL", "stopDecoding()");
        this.checkNotClosed();
        this.cameraControl.stopDecodingFlag();
        this.decodeTimeOutHandler.removeCallbacksAndMessages(null);
        this.previewLock.open();
    }

    /**
     * Start decoding preview frames, switching on the aimer, flash and AE if enabled.
     *
     */
    public void startDecoding() {
        // The session timeout is not scheduled here; decodeFrame schedules it on the first frame
        // that arrives after the flag is set. decodeStartTime becomes the base for totalCostMs.
        if (this.aimerEnabled) {
            this.aimerOn();
        }
        if (this.torchEnabled) {
            this.flashOn();
        }
        if (this.aeEnabled) {
            this.aeManager.beginAE();
        }
        decodeStartTime = System.currentTimeMillis();
        CameraLog.debug("DL", "startDecoding()");
        this.checkNotClosed();
        this.cameraControl.startDecodingFlag();
    }

    /**
     * Set the callback object. The callback interface will be called
     * when decoding success and you would get a DecodeResult.
     *
     */
    public void setDecodeCallback(DecodeCallback decodeCallback) {
        CameraLog.debug("DL", "setCallback(" + decodeCallback + ")");
        this.checkNotClosed();
        this.decodeCallback = decodeCallback;
    }

    /**
     * Building a PreviewSize overwrites the shared width and height, so this call alone changes
     * the dimensions that queueFrame passes to the decoder. For example, Resolution_1280x800 sets
     * them to 1280 and 800. An unmatched value would set them to 0x0.
     */
    private PreviewSize toPreviewSize(Resolution res) {
        PreviewSize previewSize;
        switch (res) {
            case Resolution_1280x720:
                previewSize = new PreviewSize(1280, 720);
                break;
            case Resolution_640x480:
                previewSize = new PreviewSize(640, 480);
                break;
            case Resolution_1280x800:
                previewSize = new PreviewSize(1280, 800);
                break;
            case Resolution_352x288:
                previewSize = new PreviewSize(352, 288);
                break;
            case Resolution_1280x960:
                previewSize = new PreviewSize(1280, 960);
                break;
            case Resolution_4160x3120:
                previewSize = new PreviewSize(4160, 3120);
                break;
            case Resolution_1208x800:
                previewSize = new PreviewSize(1208, 800);
                break;
            case Resolution_1920x1080:
                previewSize = new PreviewSize(1920, 1080);
                break;
            default:
                CameraLog.debug("DL", "Unknown value for resolution:" + res);
                previewSize = new PreviewSize(0, 0);

        }
        return previewSize;
    }

    public enum FocusMode {
        Focus_Normal,
        Focus_Fix_Normal,
        Focus_Far,
        Focus_Fix_Far
    }

    public enum Resolution {
        Resolution_1920x1080,
        Resolution_1280x720,
        Resolution_640x480,
        Resolution_1208x800,
        Resolution_1280x800,
        Resolution_1280x960,
        Resolution_4160x3120,
        Resolution_352x288
    }

    /**
     * The current preview size; the dimensions are shared by all instances.
     */
    public static class PreviewSize {
        public static int width;
        public static int height;

        /**
         * The only writer of the shared dimensions. setDecoderResolution reaches it through
         * toPreviewSize.
         */
        public PreviewSize(int width, int height) {
            PreviewSize.width = width;
            PreviewSize.height = height;
        }

        @Override
        public String toString() {
            return width + "x" + height;
        }

        @Override
        public boolean equals(Object o) {
            if (o != null && o instanceof PreviewSize) {
                PreviewSize other = (PreviewSize) o;
                return width == width && height == height;
            }
            return false;
        }
    }

    /**
     * The commands CameraManager issues to the camera layer, which CameraController implements.
     */
    private interface CameraControl {
        public void startPreview();

        public boolean openCamera();

        public void startDecodingFlag();

        public void stopDecodingFlag();

        public void stopPreview(boolean synchronously);

        public void releaseCamera(boolean synchronously);

        public void scheduleAutoFocusDelayed();

        public boolean switchCamera(CameraId cameraType);

        public boolean isDecodingActive();

        public boolean isCameraOpen();
    }

    /**
     * Owns the Camera handle and also receives its preview frames. It turns frames into
     * FrameDecodeTasks and runs the per-frame decode pipeline.
     */
    public class CameraController implements Camera.PreviewCallback, CameraControl {

        private boolean ready ;
        /**
         * Serializes open, start, stop, release and focus changes between the background thread
         * and callers.
         */
        private final Object previewSync;
        /**
         * Monitor shared by decodeFrame and TimeoutWatchdog to signal that a decode has finished.
         */
        private final Object frameSync;
        private Camera camera;
        private int cameraId;
        private List supportedFlashModes;
        private List supportedFocusModes;
        private int focusRetries;
        /**
         * Set when autoFocus is issued; cleared when preview stops or by clearAutoFocusFlag.
         */
        private boolean autoFocusActive;
        Camera.AutoFocusCallback autoFocusCallback;
        /**
         * Gates both onPreviewFrame and queueFrame. DecodeTimeOutRunnable reads it directly.
         */
        private boolean decoding;
        private volatile boolean frameDropped;

        private CameraController() {
            this.ready = true;
            this.previewSync = new Object();
            this.frameSync = new Object();
            this.supportedFlashModes = null;
            this.focusRetries = 0;
            this.autoFocusCallback = new AutoFocusCallbackImpl(CameraManager.this,this);
            this.autoFocusActive = false;
            this.decoding = false;
            this.frameDropped = false;
        }

        @Override
        public void scheduleAutoFocusDelayed() {
            CameraManager.this.delayHandler.postDelayed(new AutoFocusRunnable(this), CameraManager.this.autoFocusDelayMs);
        }

        @Override
        public void releaseCamera(boolean synchronously) {
            CameraLog.debug("DL.Camera1", "releaseCamera(synchronous " + synchronously + ")");
            if (this.camera == null) {
                CameraLog.debug("DL.Camera1", "releaseCamera(): camera already closed");
                CameraManager.this.cameraLock.open();
            } else if (!CameraManager.this.cameraLock.block(1L)) {
                CameraLog.debug("DL.Camera1", "releaseCamera(): releaseCamera() already pending");
            } else {
                CameraManager.this.cameraLock.close();
                if (synchronously) {
                    this.releaseCameraSynchronous();
                } else {
                    CameraManager.this.postToBackground(new ReleaseRunnable(this));
                }
            }
        }

        public void releaseCameraSynchronous() {
            CameraLog.debug("DL.Camera1", "releaseCameraSynchronous()");

            try {
                // Preview is stopped and the callback detached before Camera.release, so no frame
                // callback arrives during the release. Clearing camera afterwards is what
                // isCameraOpen and openCamera check.
                this.stopCameraPreviewSynchronous();
                synchronized (this.previewSync) {
                    if (this.camera == null) {
                        CameraLog.debug("DL.Camera1", "releaseCamera(): camera already closed");
                        CameraManager.this.cameraLock.open();
                        return;
                    }
                    CameraManager.this.cameraLock.close();
                    CameraLog.debug("DL.Camera1", "mCamera.setPreviewCallbackWithBuffer(null)");
                    this.camera.setPreviewCallbackWithBuffer(null);
                    CameraLog.debug("DL.Camera1", "mCamera.release()");
                    this.camera.release();
                    this.camera = null;
                    CameraManager.this.cameraLock.open();
                }
            } catch (Exception error) {
                CameraLog.debug("DL.Camera1", "Error in releaseCameraSynchronous(): " + error);
            }
        }

        @Override
        public boolean isDecodingActive() {
            return this.decoding;
        }

        @SuppressLint("NewApi")
        public boolean hasCamera(CameraId cametype) {
            for (int i = 0, l = Camera.getNumberOfCameras(); i < l; ++i) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                if (i == 0 && cametype == CameraId.Camera0) {
                    return true;
                }
                if (i == 1 && cametype == CameraId.Camera1) {
                    return true;
                }
                if (cametype == CameraId.Camera2 && i == 2) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean switchCamera(CameraId cameraType) {
            if (!hasCamera(cameraType)) {
                return false;
            }
            if (CameraManager.this.cameraType == cameraType) {
                CameraManager.this.cameraType = cameraType;
                return true;
            }

            boolean wasStarted = CameraManager.this.previewRequested || CameraManager.this.previewStarted;
            boolean opened = this.camera != null;
            if (opened) {
                this.stopPreview(true);
                this.releaseCamera(true);
            }

            CameraManager.this.cameraType = cameraType;
            this.supportedFocusModes = null;
            this.supportedFlashModes = null;
            if (opened) {
                if (!this.openCamera()) {
                    return false;
                } else {
                    if (wasStarted) {
                        this.startPreview();
                    }
                    return true;
                }
            } else {
                return true;
            }
        }
        @Override
        public void stopPreview(boolean synchronously) {
            CameraLog.debug("DL.Camera1", "stopCameraPreview(synchronous " + synchronously + ")");
            CameraManager.this.previewRequested = false;
            if (this.camera != null && CameraManager.this.previewStarted) {
                CameraManager.this.aeManager.setFlashOn(false);
                CameraManager.this.aeManager.setAimerOn(false);
                CameraManager.this.previewStarted = false;
                this.camera.cancelAutoFocus();
                CameraLog.debug("DL.Camera1", "cancelled auto focus");

                try {
                    if (synchronously) {
                        this.stopCameraPreviewSynchronous();
                    } else {
                        CameraManager.this.postToBackground(new StopPreviewRunnable(this));
                    }
                } catch (Exception error) {
                    CameraLog.debug("DL.Camera1", "Error in stopCameraPreview(): " + error);
                }

                this.releaseCamera(synchronously);
            } else {
                CameraLog.debug("DL.Camera1", "stopCameraPreview(): Preview is already stopped");
            }
        }

        /**
         * The callback is detached before stopPreview, so no further frames are queued for
         * decoding. Errors are logged and swallowed.
         */
        public void stopCameraPreviewSynchronous() {
            CameraLog.debug("DL.Camera1", "stopCameraPreviewSynchronous()");

            try {
                synchronized (this.previewSync) {
                    if (this.camera == null) {
                        CameraLog.debug("DL.Camera1", "stopCameraPreviewSynchronous(): mCamera is null!");
                        return;
                    }

                    CameraLog.debug("DL.Camera1", "mCamera.setPreviewCallbackWithBuffer(null)");
                    this.camera.setPreviewCallbackWithBuffer(null);
                    CameraLog.debug("DL.Camera1", "mCamera.stopPreview()");
                    this.camera.stopPreview();
                    this.autoFocusActive = false;
                    this.frameDropped = false;
                }
            } catch (Exception error) {
                CameraLog.error("DL.Camera1", "Error in stopCameraPreviewSynchronous():", error);
            }

        }

        @Override
        public void startPreview() {
            CameraLog.debug("DL.Camera1", "startCameraPreview()");
            CameraManager.this.previewRequested = true;
            this.frameDropped = false;
            if (!CameraManager.this.previewStarted) {
                try {
                    if (this.openCamera()) {
                        synchronized (this.previewSync) {
                            int displayOrientation = this.getDisplayOrientation();
                            CameraLog.debug("DL.Camera1", "mCamera.setDisplayOrientation(" + displayOrientation + ")");
                            this.camera.setDisplayOrientation(displayOrientation);
                            CameraLog.debug("DL.Camera1", "mCamera.startPreview()");
                            this.camera.startPreview();
                            CameraManager.this.previewStarted = true;
                            this.setFocus(CameraManager.this.focusMode);
                            return;
                        }
                    } else {
                        return;
                    }
                } catch (Exception error) {
                    CameraLog.debug("DL.Camera1", "Exception: " + error);
                }
            } else {
                CameraLog.debug("DL.Camera1", "startCameraPreview() preview already started");
            }
        }

        /**
         * Any exception, including a released camera, yields null. startAutoFocus then skips the
         * call.
         */
        private String getFocusMode() {
            try {
                return this.camera.getParameters().getFocusMode();
            } catch (Exception error) {
                return null;
            }
        }

        /**
         * Issues autoFocus only when the current mode string is "auto" and preview is running. For
         * the continuous modes that setFocus may choose, no call is made.
         */
        public void startAutoFocus() {
            CameraLog.debug("DL.Camera1", "startAutoFocus() mCamera=" + this.camera + " mFocusMode=" + CameraManager.this.focusMode + " mPreviewStarted=" + CameraManager.this.previewStarted);
            if (this.camera != null && "auto".equals(this.getFocusMode()) && CameraManager.this.previewStarted) {
                try {
                    CameraLog.debug("DL.Camera1", "mCamera.autoFocus(autoFocusCallBack)");
                    this.camera.autoFocus(this.autoFocusCallback);
                    this.autoFocusActive = true;
                } catch (Exception error) {
                    CameraLog.debug("DL.Camera1", "mCamera.autoFocus(autoFocusCallback): " + error);
                }
            } else {
                CameraLog.debug("DL.Camera1", "Skipping mCamera.autoFocus(autoFocusCallback)");
            }
        }

        @Override
        public void startDecodingFlag() {
            this.decoding = true;
        }

        @Override
        public void stopDecodingFlag() {
           this.decoding = false;
            if (CameraManager.this.aimerEnabled) {
                CameraManager.this.aimerOff();
            }

            if (CameraManager.this.torchEnabled) {
                CameraManager.this.flashOff();
            }

            if (CameraManager.this.aeEnabled) {
                CameraManager.this.aeManager.endAE();
            }

        }

        /**
         * Any exception, such as setParameters rejecting the mode, returns false, so setFocus
         * moves on to its next candidate.
         */
        private boolean applyFocusMode(String focusMode) {
            try {
                synchronized (this.previewSync) {
                    Camera.Parameters prams = this.camera.getParameters();
                    prams.setFocusMode(focusMode);
                    this.camera.setParameters(prams);
                    this.startAutoFocus();
                }
                return true;
            } catch (Exception error) {
                return false;
            }
        }

        /**
         * Makes sure a camera is open first. For Focus_Normal it tries continuous-picture, then
         * continuous-video, then auto, and the first one that applies is recorded. For example, a
         * device listing only auto and continuous-video gets continuous-video. The other modes
         * return false and change nothing.
         */
        public boolean setFocus(FocusMode mode) {
            CameraLog.debug("DL.Camera1", "setFocus(" + mode + ")");
            if (!CameraManager.this.cameraControl.openCamera()) {
                return false;
            } else {
                try {
                    switch (mode) {
                        case Focus_Normal:
                            if (this.supportedFocusModes.contains("continuous-picture")) {
                                CameraLog.debug("DL.Camera1", "setFocusMode(FOCUS_MODE_CONTINUOUS_PICTURE)");
                                if (this.applyFocusMode("continuous-picture")) {
                                    CameraManager.this.focusMode = mode;
                                    return true;
                                }
                            }

                            if (this.supportedFocusModes.contains("continuous-video")) {
                                CameraLog.debug("DL.Camera1", "setFocusMode(FOCUS_MODE_CONTINUOUS_VIDEO)");
                                if (this.applyFocusMode("continuous-video")) {
                                    CameraManager.this.focusMode = mode;
                                    return true;
                                }
                            }
                            CameraLog.debug("DL.Camera1", "setFocusMode(FOCUS_MODE_AUTO)");
                            if (this.supportedFocusModes.contains("auto")) {
                                CameraLog.debug("DL.Camera1", "setFocusMode(FOCUS_MODE_AUTO)");
                                if (this.applyFocusMode("auto")) {
                                    CameraManager.this.focusMode = mode;
                                } else {
                                    return false;
                                }
                            } else {
                                return false;
                            }

                            break;
                        default:
                            return false;
                    }

                    return true;
                } catch (Exception error) {
                    CameraLog.debug("DL.Camera1", "setFocus(" + error + ")");
                    return false;
                }
            }
        }

        /**
         * Combines the display rotation with the sensor mounting angle, and mirrors the result for
         * a front camera. For example, a back camera at 90 degrees with display rotation 90 gives
         * (90-90+360)%360 = 0. A front camera at 270 degrees with rotation 0 gives (360-270)%360 =
         * 90.
         */
        public int getDisplayOrientation() {
            int degrees = 0;
            int rotation = ((WindowManager) CameraManager.this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
            }

            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(this.cameraId, cameraInfo);
            int result;
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (360 - (cameraInfo.orientation + degrees) % 360) % 360;
            } else {
                result = (cameraInfo.orientation - degrees + 360) % 360;
            }
            return result;
        }

        @Override
        public synchronized boolean openCamera() {
            if (!CameraManager.this.cameraLock.block(CameraManager.this.openTimeoutMs)) {
                CameraLog.debug("DL.Camera1", "openCamera():Timeout waiting camera to close!");
            }
            if (this.camera != null) {
                return true;
            }
            if (Thread.currentThread() == CameraManager.this.backgroundThread) {
                CameraLog.debug("DL.Camera1", "openCamera() called on background thread!");
                return this.openCameraSynchronous();
            }

            try {
                // The one-element array lets the background task hand back its result. The latch
                // countdown makes that write visible to this thread after await returns.
                boolean[] opened = new boolean[1];
                CountDownLatch latch = new CountDownLatch(1);
                CameraManager.this.postToBackground(new CameraOpenTask(this,opened, latch));
                CameraLog.debug("DL.Camera1", "Waiting for camera to open...");
                latch.await(CameraManager.this.openWaitMs, TimeUnit.MILLISECONDS);
                CameraLog.debug("DL.Camera1", "b[0]: " + opened[0] + " this.mCamera:" + this.camera);
                return opened[0] && this.camera != null;
            } catch (InterruptedException error) {
                CameraLog.debug("DL.Camera1", "Timeout waiting for camera to open");
                return false;
            }
        }

                @SuppressLint("NewApi")
        private boolean openCameraSynchronous() {
            CameraLog.debug("DL.Camera1", "openCameraSynchronous()");
                synchronized (this.previewSync) {
                    int i = 0;
                    for (int j = Camera.getNumberOfCameras(); i < j; ++i) {
                        Camera.CameraInfo info = new Camera.CameraInfo();
                        Camera.getCameraInfo(i, info);
                        CameraLog.debug("DL.Camera1", "cameraInfo.facing == " + info.facing + "  this.mCameraType == " + CameraManager.this.cameraType);
                        if (i == 0 && CameraManager.this.cameraType == CameraId.Camera0 || i == 1 && CameraManager.this.cameraType == CameraId.Camera1 || (CameraManager.this.cameraType == CameraId.Camera2) && (i == 2) ) {
                            CameraLog.debug("DL.Camera1", "mCamera = Camera.open(" + i + ")");

                            try {
                                this.camera = Camera.open(i);
                                if (this.camera != null) {
                                    this.cameraId = i;
                                    Camera.Parameters prams = this.camera.getParameters();
                                    this.supportedFlashModes = prams.getSupportedFlashModes();
                                    this.supportedFocusModes = prams.getSupportedFocusModes();
                                    CameraLog.debug("DL.Camera1", "mCamera.setPreviewCallbackWithBuffer(this)");
                                    // With a buffered callback, frames are delivered only while a
                                    // buffer is queued. onPreviewFrame re-queues frameBuffer after
                                    // every frame, so this single buffer keeps the stream going
                                    // one frame at a time.
                                    this.camera.setPreviewCallbackWithBuffer(this);
                                    this.camera.addCallbackBuffer(CameraManager.this.frameBuffer);
                                    this.camera.setPreviewTexture(CameraManager.this.previewTexture);
                                    // Reapplies the stored resolution to every newly opened
                                    // camera.
                                    this.setDecoderResolution(CameraManager.this.resolution);
                                    break;
                                }
                                CameraLog.debug("DL.Camera1", "Could not open camera!");
                                return false;
                            } catch (Exception error) {
                                CameraLog.debug("DL.Camera1", "Camera.open(): " + error);
                                break;
                            }
                        }
                    }
                    return this.camera != null;
                }
        }

        /**
         * The resolution is stored even when no camera is open, so the next open applies it. The
         * picture size is set in its own try, so failing to match it leaves the preview size
         * already applied.
         */
        public void setDecoderResolution(Resolution resolution) {
            CameraLog.debug("DL.Camera1", "setDecoderResolution(" + resolution + ")");
            CameraManager.this.resolution = resolution;
            if (this.camera != null) {
                try {
                    PreviewSize previewSize = CameraManager.this.toPreviewSize(resolution);
                    CameraHelper.setPreviewSize(this.camera, PreviewSize.width, PreviewSize.height);
                    Camera.Parameters params = this.camera.getParameters();
                    CameraLog.debug("DL.Camera1", "p.setPreviewSize(" + PreviewSize.width + ", " + PreviewSize.height + ")");
                    params.setPreviewSize(PreviewSize.width, PreviewSize.height);
                    this.camera.setParameters(params);

                    try {
                        params.setPictureSize(PreviewSize.width, PreviewSize.height);
                        this.camera.setParameters(params);
                    } catch (Exception error) {
                        CameraLog.debug("DL.Camera1", "Could not set picture size to match preview size: " + error);
                    }
                } catch (Exception error) {
                    CameraLog.debug("DL.Camera1", "setDecoderResolution(" + resolution + "):" + error);
                }
            }
        }

        public void clearAutoFocusFlag() {
            this.autoFocusActive = false;
        }
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (this.camera == camera) {
                CameraLog.info("DL.Camera1", "onPreviewFrame.onPreviewFrame: startDecoding-" + this.decoding);
                if (this.decoding) {
                    try {
                        this.queueFrame(data.clone());
                    } catch (Exception error) {
                        CameraLog.info("DL.Camera1", "onPreviewFrame.startDecode():" + error);
                    }
                }
            }

            camera.addCallbackBuffer(data);
        }

        @Override
        public boolean isCameraOpen() {
            return this.camera != null;
        }

        /**
         * Runs on decodeThread. In order it schedules the session timeout for the first frame,
         * posts a watchdog, optionally measures AE, decodes when the illumination gate passes, and
         * signals the watchdog. It then saves frames if asked and, on success, finishes the
         * session and delivers the result. At the end it clears both task queues.
         */
        public void decodeFrame(byte[] frame, int width, int height) {
            // block(1) returns true at once while the lock is open. Once the first frame closes
            // it, later frames wait 1 ms, get false, and add no further timeouts.
            if(CameraManager.this.previewLock.block(1)) {
                CameraManager.this.previewLock.close();
                CameraManager.this.decodeTimeOutHandler.postDelayed(new DecodeTimeOutRunnable(this), CameraManager.this.decodeTimeoutMs);
            }
            TimeoutWatchdog watchdog = new TimeoutWatchdog(frameSync);
            if (CameraManager.this.timeOutHandler != null) {
                CameraManager.this.timeOutHandler.post(watchdog);
            }
            if (CameraManager.this.aeEnabled) {
                long aeStart = System.currentTimeMillis();
                AeResult aeresult = CameraManager.this.aeManager.caculateFrameAE(frame, width, height);
                long cost = System.currentTimeMillis() - aeStart;
                CameraLog.debug("DL.doDecode", "caculateFrameAE takes " + cost + "ms");
                CameraLog.debug("DL.doDecode", "illumAvg:" + aeresult.illumAvg());
                CameraManager.this.currentIllAvg = aeresult.illumAvg();
            }
            long decodeStart = System.currentTimeMillis();
            DecodeResult decodeResult = null;
            // For example, with AE on, a measured average of 60 against the threshold of 50
            // decodes, while 42 leaves decodeResult null and counts as a failure.
            if (CameraManager.this.currentIllAvg >= CameraManager.this.illAvgThreshold) {
                CameraLog.debug("DL.doDecode", "currentIllAvg >= defaultIllAvg:" + CameraManager.this.currentIllAvg + ">=" + CameraManager.this.illAvgThreshold);
                decodeResult = DecodeEngine.decode(frame, width , height);
            }
            long decodeCost = System.currentTimeMillis() - decodeStart;
            CameraLog.info("DL.doDecode", "It takes " + decodeCost + " ms to decode!");
            // Setting the flag and notifying under the same monitor covers both orders. A watchdog
            // that has not started waiting sees the flag and skips the wait; one already waiting
            // is woken before its timeout, so no kill happens.
            synchronized (frameSync) {
                watchdog.decodeFinished = true;
                frameSync.notify();
            }
            switch (saveMode) {
                case NOTSAVE:
                default:
                    break;
                case SAVEPREVIEWALLBMP:
                case SAVEPREVIEWLASTBMP:
                    BarcodeUtils.saveFrames(context, frame, width, height, "", saveMode);
            }

            // Only a non-null result with non-empty text counts as success. Anything else keeps
            // the session running until a later frame succeeds or the timeout fires.
            if (decodeResult != null && !TextUtils.isEmpty(decodeResult.getText())) {
                long stopTime = System.currentTimeMillis();
                // Total cost runs from startDecoding, while decodeCost covers only the
                // DecodeEngine call. For example, starting at 10,000 ms and finishing at 10,480 ms
                // gives 480 ms in total.
                long elapsedTime = stopTime - decodeStartTime;
                decodeTimeOutHandler.removeCallbacksAndMessages(null);
                previewLock.open();
                if (torchEnabled) {
                    flashOff();
                }

                if (aimerEnabled) {
                    aimerOff();
                }
                switch (saveMode) {
                    case NOTSAVE:
                    default:
                        break;
                    case SAVEDECODESUCCESSALLBMP:
                    case SAVEDECODESUCCESSLASTBMP:
                        BarcodeUtils.saveFrames(context, frame, width, height, "", saveMode);
                    }
                CameraLog.info("DL.doDecode", "Decoding is success:" + decodeResult.getText());
                decodeResult.setDecodeCostMs(decodeCost);
                decodeResult.setTotalCostMs(elapsedTime);
                // Decoding stops before the callback, so frames that arrive meanwhile are not
                // queued. The callback runs on decodeThread.
                stopDecoding();
                decodeCallback.receivedDecodedData(decodeResult);
                decodeHandler.removeCallbacksAndMessages(null);
            } else {
                CameraLog.info("DL.doDecode", "Decoding is failure:" + decodeResult);
            }

            // Drops every frame queued while this one was decoding, so the next decode uses a
            // fresh frame rather than a backlog.
            decodeHandler.removeCallbacksAndMessages(null);
            if (CameraManager.this.timeOutHandler != null) {
                CameraManager.this.timeOutHandler.removeCallbacksAndMessages(null);
            }
        }

        public void queueFrame(byte[] frame) {
            if (this.decoding) {
                // The shared PreviewSize dimensions are read at queue time, so they match the last
                // resolution setDecoderResolution applied.
                CameraManager.this.decodeHandler.post(new FrameDecodeTask(this,frame, PreviewSize.width, PreviewSize.height));
            }

        }
        /**
         * One per frame, run on timeOutThread. decodeFinished is read and written only while
         * holding frameSync.
         */
        public class TimeoutWatchdog implements Runnable {
            private Object lockObject;
            private boolean decodeFinished;

            public TimeoutWatchdog(Object lockObject) {
                this.lockObject = lockObject;
            }

            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                try {
                    synchronized (lockObject) {
                        if (!decodeFinished) {
                            // For example, with a 300 ms limit, a decode that finishes in 120 ms
                            // notifies at about 120 ms and nothing is killed. A decode that takes
                            // 450 ms lets the wait expire at 300 ms, and DecodeEngine.kill is
                            // called. A watchdog that starts after the decode has finished skips
                            // the wait, measures about 0 ms and does nothing.
                            lockObject.wait(watchdogTimeoutMs);
                        }
                    }
                } catch (InterruptedException e) {
                }

                long elapsedTime = System.currentTimeMillis() - startTime;
                CameraLog.debug("Timeout", "time:" + elapsedTime);
                if (elapsedTime >= watchdogTimeoutMs) {
                    CameraLog.debug("kill", "DecodeEngine.kill() and It takes " + elapsedTime);
                    DecodeEngine.kill();
                }
                // Clears any watchdogs still queued from earlier frames.
                if (timeOutHandler != null) {
                    timeOutHandler.removeCallbacksAndMessages(null);
                }
            }
        }

        /**
         * Carries the cloned frame and the dimensions captured when it was queued, so a later
         * resolution change does not affect it.
         */
        public class FrameDecodeTask implements Runnable {
            private byte[] frame;
            private int width;
            private int height;
            private CameraController controller;

            FrameDecodeTask(CameraController controller,byte[] frame, int width, int height) {
                this.controller = controller;
                this.frame = frame;
                this.width = width;
                this.height = height;
            }

            @Override
            public void run() {
                controller.decodeFrame(this.frame, this.width, this.height);
            }
        }
        /**
         * Runs on backgroundThread. The latch is counted down last, so the waiting openCamera sees
         * the result and the camera field already written.
         */
        public class CameraOpenTask implements Runnable {
            private boolean[] cameraOpened;
            private CountDownLatch openLatch;
            private CameraController controller;

            CameraOpenTask(CameraController controller,boolean[] cameraOpened, CountDownLatch openLatch) {
                this.controller = controller;
                this.cameraOpened = cameraOpened;
                this.openLatch = openLatch;
            }

            @Override
            public void run() {
                CameraLog.debug("DL.Camera1", "into run() method to open  Camera");
                long starttime = System.currentTimeMillis();
                this.cameraOpened[0] = this.controller.openCameraSynchronous();
                CameraLog.debug("DL", "open camera cost " + (System.currentTimeMillis() - starttime) + " ms");
                CameraLog.debug("DL", "this.b[0]: " + this.cameraOpened[0] + " Camera1.this.mcamera:" + this.controller.camera);
                cameraOpenCostMs = System.currentTimeMillis() - starttime;
                this.openLatch.countDown();
            }
        }
    }

    /**
     * Scheduled once per session, and runs after decodeTimeoutMs unless success or stopDecoding
     * cancels it. It acts only if decoding is still on. In default mode it stops decoding. In
     * toggle mode decoding continues, and reopening previewLock lets the next frame schedule
     * another timeout, so timeouts repeat each period.
     */
    public class DecodeTimeOutRunnable implements Runnable {
        CameraController controller;

        public DecodeTimeOutRunnable(CameraController controller) {
            this.controller = controller;
        }

        @Override
        public void run() {
            CameraLog.debug("DL", "DecodeTimeOutRunnable.run()");
            if (this.controller.decoding) {
                if (decodeOnRestart) {
                    CameraManager.this.stopDecoding();
                    if (CameraManager.this.aeEnabled) {
                        CameraManager.this.aeManager.endAE();
                    }
                }
                if (CameraManager.this.aimerEnabled) {
                    CameraLog.debug("DL", "DecodeTimeOutRunnable.run().aimerOff");
                    CameraManager.this.aimerOff();
                }

                if (CameraManager.this.torchEnabled) {
                    CameraLog.debug("DL", "DecodeTimeOutRunnable.run().torchOff");
                    CameraManager.this.flashOff();
                }
                // A pattern with repeat -1 plays once: it waits 20 ms, then vibrates for 50 ms.
                vibrator.vibrate(new long[]{20, 50}, -1);
                if(aimerEnabled && pendingRestart) {
                    aimerOn();
                }
                if(torchEnabled && pendingRestart) {
                    flashOn();
                }
                if (CameraManager.this.timeoutCallback != null) {
                    CameraManager.this.timeoutCallback.timeoutCallBack();
                }
            }

            // Reopened on every path, including when decoding had already stopped, so the next
            // session can schedule its own timeout.
            CameraManager.this.previewLock.open();
        }
    }
}
