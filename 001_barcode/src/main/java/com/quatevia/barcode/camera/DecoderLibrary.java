/*
 * Runs a device camera through the legacy Camera API (Camera1) or camera2 (Camera2), shows its
 * preview, and feeds frames to DecodeEngine, reporting results through the registered callbacks.
 * sharedObject builds one process-wide instance and starts its HandlerThreads before choosing the
 * controller; after closeSharedObject, calls on the old instance throw IllegalStateException.
 * Frames pass from onPreviewFrame or processImage through the volatile canAccessFlag gate, which
 * admits one frame at a time, to doDecode on the decode thread, which borrows an engine key from
 * queue and reopens the gate afterwards. startDecoding decides whether frames are decoded, and
 * mConditionVariable makes openCamera wait for pending releases.
 */
package com.quatevia.barcode.camera;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import com.quatevia.barcode.BarcodeUtils;
import com.quatevia.barcode.DecodeEngine;
import com.quatevia.barcode.DecodeMode;
import com.quatevia.barcode.SaveMode;
import com.quatevia.barcode.SymbologyData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DecoderLibrary {

    /**
     * Application context taken in the constructor, so holding it in the singleton does not keep
     * an Activity alive; used for system services, views and file saving.
     */
    private Context cxt;
    /**
     * The single shared instance; it is null before the first sharedObject(Context...) call and
     * again after closeSharedObject, and the private sharedObject() check throws whenever it is
     * null.
     */
    private static DecoderLibrary decoderLibrary = null;
    /**
     * Either Camera1 or Camera2, fixed at construction by the type string; every public camera
     * operation is forwarded to it.
     */
    private CameraController cameraManagerInterface;
    /**
     * Its getVal() is used directly as the camera id, both for Camera.open and, as a string, for
     * CameraManager.openCamera; for example FrontFacing opens id 1, or "1".
     */
    private CameraType mCameraType;
    public Focus mFocusMode;
    /**
     * True once Camera1 has actually called camera.startPreview, or once Camera2 has begun
     * building a capture session; both stopPreview paths check it to decide whether there is
     * anything to stop.
     */
    public boolean mPreviewStarted;

    //camera1
    private Resolution mResolution;
    /**
     * Size of the frames handed to the decoder: Camera1 sets it in setDecoderResolution from the
     * sizes the camera supports, Camera2 sets it in startPreview from the ImageReader size, and
     * savePreview and Camera1.decodeFrame read its width and height.
     */
    private PreviewSize mPreviewSize;
    /**
     * Handler on the main looper; stopBackgroundThread posts the camera thread's ThreadQuitTask
     * through it and then sets it to null.
     */
    public Handler mBackgroundHandler;
    /**
     * Camera thread: Camera1 open, stop and release tasks run here, and Camera2 device, session
     * and image callbacks are delivered here.
     */
    private HandlerThread mCameraBackgroundThread;
    private Handler mCameraBackgroundHandler;
    /**
     * Decode thread: each DecodeTask is posted here, so decodes run one after another and never on
     * the camera thread.
     */
    private HandlerThread mDecodeBackgroundThread;
    private Handler mDecodeBackgroundHandler;

    /**
     * Longest time, in ms, that openCamera blocks on mConditionVariable while a release is still
     * pending before it goes ahead anyway.
     */
    private long timeOutWaitingClose = 5000L;
    /**
     * Longest time, in ms, that openCamera waits for the open to finish on the camera thread or
     * for the camera2 device callback.
     */
    private long timeOutWaitingOpen = 1500L;
    private long timeOutWaitingFor1920x1080 = 100L;
    private long timeOutWaitingForOtherResolution = 50L;

    /**
     * Passed as the synchronous flag to stopPreview and releaseCamera; while it is false those
     * steps are posted to the camera thread instead of running on the caller.
     */
    private boolean syncOn;
    /**
     * Records that preview was asked for: startPreview sets it and stopPreview clears it, so
     * isStartCameraPreview can start a preview that was asked for before its surface existed.
     */
    private boolean cameraPreviewOn;
    private Handler mRequestLayoutHandler;
    /**
     * Open when no camera release is pending: releaseCamera closes it before releasing and the
     * release step opens it again, while openCamera blocks on it for up to timeOutWaitingClose. It
     * is created open, so the first open does not wait.
     */
    private ConditionVariable mConditionVariable;
    /**
     * Set by the Camera1 surface callbacks and by setPreviewOn; Camera1.startPreview only calls
     * camera.startPreview while it is true.
     */
    private boolean mSurfaceCreated;
    //save Image
    private HandlerThread mImageBackgroundThread;
    private Handler mImageBackgroundHandler;
    /**
     * Id of the camera most recently opened, taken from mCameraType.getVal() at open time;
     * Camera1.getCameraOrientation reads it.
     */
    private int cameraId;

    /**
     * 定时聚焦
     */
    private Handler autoFocusHandler;
    /**
     * Delay, in ms, before the AutoFocusTask that Camera1.scheduleAutoFocus posts.
     */
    private long circleAutoFocusTime = 500L;
    /**
     * Counts Camera1 preview frames; once it passes frameRate while isAddRate is set, it resets to
     * 0 and an AutoFocusTask is posted. With frameRate 20, frames 1 to 20 do nothing and frame 21
     * triggers focus, so focus runs every 21 frames.
     */
    private int frameCount = 0;
    private SurfaceHolder surfaceHolder;
    private Integer frameRate = 20;
    private boolean isAddRate = false;  //是否设置帧率

    /**
     * Gate between the frame callbacks and the decode thread: 1 means the decoder is idle and the
     * next frame may be submitted, 0 means a frame is in flight or decoding is off. A callback
     * sets it to 0 before posting a frame and doDecode sets it back to 1 when done; volatile
     * because these run on different threads.
     */
    private volatile int canAccessFlag;
    private Object obj;
    /**
     * Decode watchdog limit in ms; DecodeTimeoutTask calls DecodeEngine.kill() once a decode with
     * engine r has run this long. setDecodeTimeOut keeps it at 20 or more.
     */
    private long timeOutForkill = 500;  //默认500ms
    /**
     * Torch state that Camera1.startPreview applies each time preview starts; setTorch only
     * records it, switchTorch changes the light immediately.
     */
    public boolean torchOn;

    //camera2
    private Object obj1;
    public float mFocusDistance;

    /**
     * Display orientation in degrees set through setDisplayOrientation; -1 means unset, and then
     * the Camera1 code works out the orientation from the display rotation.
     */
    private int cameraDisplayOrientation = -1;

    /**
     * How long the last Camera1 open took on the camera thread, in ms, as measured by
     * OpenCameraTask.
     */
    private long openCameraTime = 0L;
    /**
     * Offscreen preview target used by Camera1.startPreview when preview is true, so the camera
     * can deliver frames without an on-screen surface.
     */
    private SurfaceTexture surfaceTexture;
    /**
     * Inverse of the argument to setPreviewOn: true means run without an on-screen preview
     * (Camera1 draws to surfaceTexture, Camera2 sends frames only to the ImageReader).
     */
    private boolean preview;
    /**
     * Whether arriving frames are decoded; set and cleared by the controllers' startDecoding and
     * stopDecoding, read on the camera thread and again in doDecode before a result is delivered.
     */
    private volatile boolean startDecoding;


    //for preview
    BuilderAndSessionCallback mBuilderAndSessionCallback;

    /**
     * Camera selector whose value doubles as the platform camera id; the enum has five constants,
     * with values 0 to 4.
     */
    public enum CameraType {
        BackFacing(0),
        FrontFacing(1),
        Camera2(2),
        Camera3(3),
        Camera4(4);

        private int mVal;

        CameraType(int val) {
            mVal = val;
        }

        public int getVal() {
            return mVal;
        }
    }

    /**
     * Display rotations that setDisplayOrientation turns into 0, 90, 180 or 270 degrees.
     */
    public enum Rotation {

        ROTATION_0,
        ROTATION_90,
        ROTATION_180,
        ROTATION_270;
    }
    /**
     * Requested preview sizes; toPreviewSize turns each constant into the width and height in its
     * name, and the camera then gets the closest size it supports.
     */
    public enum Resolution {
        Resolution_1920x1080,
        Resolution_1280x720,
        Resolution_640x480,
        Resolution_1208x800,
        Resolution_1280x800,

        Resolution_1600x1200,

        Resolution_1280x960,
        Resolution_4160x3120, Resolution_352x288
    }

    public enum Focus {
        Focus_Normal, // continuous auto-focus
        Focus_Fix_Normal,
        Focus_Far,
        Focus_Fix_Far,
    }

    /**
     * Mutable width and height pair; equals compares both fields, so two instances of the same
     * size are equal.
     */
    public static class PreviewSize {
        public int width;
        public int height;

        public PreviewSize(int w, int h) {
            width = w;
            height = h;
        }

        public String toString() {
            return width + "x" + height;
        }

        public boolean equals(Object o) {
            if (o == null || !(o instanceof PreviewSize)) {
                return false;
            }
            PreviewSize size = (PreviewSize) o;
            return width == size.width && height == size.height;
        }
    }

    /**
     * Receives the results of a successful decode; doDecode calls it on the decode thread, at most
     * once per startDecoding, because decoding is stopped just before the call.
     */
    public interface DecoderLibraryCallBack {
        void receivedDecodedData(ArrayList<SymbologyData> symbologyDatas);
    }

    /**
     * Receives the raw bytes of every Camera1 preview frame from the current camera, whether or
     * not decoding is on.
     */
    public interface PreviewCallBack {
        void receivedPerFramePreview(byte[] previewByte);
    }

    /**
     * Hands out the camera2 request builder and capture session;
     * setCaptureBuilerAndSessionCallback stores it in mBuilderAndSessionCallback.
     */
    public interface BuilderAndSessionCallback {
        void captureCallback(CaptureRequest.Builder builder, CameraCaptureSession captureSession);
    }


    private DecoderLibraryCallBack previewFrameCallBack;
    private PreviewCallBack previewBytesCallback;

    /**
     * Called on the decode thread each time doDecode finishes a frame without any results,
     * including when no engine key was free.
     */
    public interface DecodeFailureCallback {
        void decodeFailure();
    }

    private DecodeFailureCallback decodeFailureCallback;

    /**
     * Holds the engine keys "r" and "f". doDecode polls a key before decoding and the mode method
     * adds it back afterwards, so a key that is present marks its engine as free; with no key,
     * poll returns null and the frame is counted as a failure.
     */
    private ConcurrentLinkedQueue queue = null;
    private DecodeMode decodeMode;
    private SaveMode saveMode;

    //默认是camera1
    public static DecoderLibrary sharedObject(Context cxt, String type) {
        if (decoderLibrary == null) {
            decoderLibrary = new DecoderLibrary(cxt, type);
        }
        return decoderLibrary;
    }

    /**
     * Same as the two-argument form with "camera1"; an instance that already exists is returned
     * unchanged.
     */
    public static DecoderLibrary sharedObject(Context cxt) {
        DebugLog.debug("DL", "sharedObject(Context cxt");
        if (decoderLibrary == null) {
            decoderLibrary = new DecoderLibrary(cxt, "camera1");
        }
        return decoderLibrary;
    }

    /**
     * The HandlerThreads are started before the controller is chosen because Camera2(true) opens
     * the camera inside its constructor, and its open posts callbacks to mCameraBackgroundHandler
     * and compares the caller with mCameraBackgroundThread.
     */
    private DecoderLibrary(Context cxt, String type) {
        obj = new Object();
        this.cxt = cxt.getApplicationContext();
        syncOn = false;
        mResolution = Resolution.Resolution_640x480;
        mConditionVariable = new ConditionVariable(true);
        mCameraType = CameraType.BackFacing;
        cameraPreviewOn = false;
        mPreviewStarted = false;
        torchOn = false;
        preview = false;
        canAccessFlag = 0;
        startDecoding=false;
        mFocusMode = Focus.Focus_Normal;
        obj1 = new Object();
        mFocusDistance = 10.f;
        surfaceTexture = new SurfaceTexture(10);
        decodeMode = DecodeMode.DECODERF;

        // 解码库分为camera1和camera2
        queue = new ConcurrentLinkedQueue();
        // Loads "r" then "f", which matches the default DECODERF mode set just above.
        initQueue();
        mBackgroundHandler = new Handler(Looper.getMainLooper());
        mRequestLayoutHandler = new Handler(Looper.getMainLooper());
        // new Handler() binds to the looper of the thread running the constructor, so the first
        // sharedObject call has to come from a thread with a Looper, normally the main thread, or
        // the Handler constructor throws.
        autoFocusHandler = new Handler();
        startBackgroundThread();
        startTimeoutThread();
        startImageThread();


        // Matched without regard to case; any other string, for example "CAMERA" or "", falls back
        // to Camera1.
        if ("camera1".equalsIgnoreCase(type)) {
            cameraManagerInterface = new Camera1();
        } else if ("camera2".equalsIgnoreCase(type)) {
            cameraManagerInterface = new Camera2(true);
        } else {
            cameraManagerInterface = new Camera1();
        }
        saveMode = SaveMode.NOTSAVE;

    }


    private void initQueue() {
        queue.add("r");
        queue.add("f");
    }

    /**
     * Refills queue with only the keys the new mode uses; for example DECODEF leaves ["f"], so
     * every frame goes to engine f, while DECODERF leaves ["r", "f"] and frames alternate between
     * the two engines.
     */
    public void setDecodeMode(DecodeMode decodeMode) {
        this.decodeMode = decodeMode;

        queue.clear();

        switch (decodeMode) {
            case DECODER:
                queue.add("r");
                break;
            case DECODEF:
                queue.add("f");
                break;
            case DECODERF:
                queue.add("r");
                queue.add("f");
                break;
        }
    }


    public void setSaveMode(SaveMode saveMode) {
        this.saveMode = saveMode;
    }


    /**
     * On Camera1 a positive rate sets the frame interval for periodic autofocus, turns that
     * autofocus on and sets the focus mode to Focus_Fix_Normal; zero or negative rates are
     * ignored, and Camera2 ignores the call.
     */
    public void setAutoFocusRate(int rate) {
        sharedObject();
        cameraManagerInterface.setAutoFocusRate(rate);

    }

    /**
     * Only stores the mode in mFocusMode; on Camera1 it is applied by applyFocusMode the next time
     * preview starts.
     */
    public void setFocusMode(Focus focus) {
        sharedObject();
        cameraManagerInterface.setFocusMode(focus);
    }

    /**
     * Posts to the main-looper handler; once stopBackgroundThread has set the handler to null, the
     * runnable is only logged and dropped.
     */
    private void backgroundHandler(Runnable runnable) {
        if (this.mBackgroundHandler != null) {
            DebugLog.debug("DL", "this.mBackgroundHandler.post(runnable):" + runnable);
            this.mBackgroundHandler.post(runnable);
        } else {
            DebugLog.debug("DL", "mBackgroundHandler is null!");
        }
    }

    /**
     * Creates the image-saving thread only once; later calls just log.
     */
    public synchronized void startImageThread() {
        DebugLog.debug("DL", "startImageThread()");
        if (this.mImageBackgroundThread != null) {
            DebugLog.debug("DL", "save Image thread already started!");
        } else {
            this.mImageBackgroundThread = new HandlerThread("ImageBackground", Process.THREAD_PRIORITY_BACKGROUND);
            this.mImageBackgroundThread.start();
            this.mImageBackgroundHandler = new Handler(this.mImageBackgroundThread.getLooper());
        }
    }

    /**
     * Posts work to the camera thread; if that handler has never been created, the runnable is
     * dropped after a log line.
     */
    private void cameraBackgroundHandler(Runnable runnable) {
        if (this.mCameraBackgroundHandler != null) {
            DebugLog.debug("DL", "this.mCameraBackgroundHandler.post(runnable):" + runnable);
            this.mCameraBackgroundHandler.post(runnable);
        } else {
            DebugLog.debug("DL", "mCameraBackgroundHandler is null!");
        }
    }


    /**
     * Called for each frame that arrives while decoding is on; in the two preview-saving modes it
     * queues a SaveImageTask on the image thread using the current mPreviewSize, and in every
     * other mode it does nothing.
     */
    private void savePreview(byte[] data) {
        switch (saveMode) {
            case SAVEPREVIEWALLBMP:
            case SAVEPREVIEWLASTBMP:
                mImageBackgroundHandler.post(new SaveImageTask(data, mPreviewSize.width, mPreviewSize.height));
                break;
            case NOTSAVE:
            default:
                break;
        }
    }

    /**
     * Writes one preview frame to storage on the image thread: a raw dump named by the current
     * time in ms, then BarcodeUtils.saveFrames in the current saveMode.
     */
    public class SaveImageTask implements Runnable {
        private byte[] data;
        private int width;
        private int height;

        SaveImageTask(byte[] data, int width, int height) {
            this.data = data;
            this.width = width;
            this.height = height;
        }

        @Override
        public void run() {
            BarcodeUtils.saveRawImage(data, System.currentTimeMillis() + ".raw");
            BarcodeUtils.saveFrames(cxt, data, width, height, "", saveMode);
            // Outside SAVEPREVIEWALLBMP, any saves queued while this one ran are thrown away, so a
            // backlog of older frames is not written out one by one.
            if (saveMode != SaveMode.SAVEPREVIEWALLBMP) {
                mImageBackgroundHandler.removeCallbacksAndMessages(null);
            }
        }
    }


    /**
     * Carries one frame and its width and height to doDecode on the decode thread.
     */
    public class DecodeTask implements Runnable {
        private byte[] data;
        private int width;
        private int height;

        DecodeTask(byte[] data, int width, int height) {
            this.data = data;
            this.width = width;
            this.height = height;
        }

        @Override
        public void run() {
            DebugLog.verbose("DL.DecodingBackgroundRunnable", "run.doDecode()");
            doDecode(data, width, height);
        }
    }

    /**
     * Runs on the decode thread for each submitted frame: it saves the frame if asked, decodes
     * with the engine whose key it polls, then reports success or failure and sets canAccessFlag
     * back to 1 so the next frame can come in. Null or empty frames are ignored entirely.
     */
    public void doDecode(final byte[] data, final int width, final int height) {

        if (data != null && data.length > 0) {
            // The preview-saving modes save every frame that reaches the decoder, whether or not
            // it decodes.
            switch (saveMode) {
                case SAVEPREVIEWALLBMP:
                case SAVEPREVIEWLASTBMP:
                    BarcodeUtils.saveFrames(cxt, data, width, height, "", saveMode);
                    break;
                case NOTSAVE:

                default:
                    break;
            }

            ArrayList<SymbologyData> info;
            long start = System.currentTimeMillis();
            // Takes the next free engine key; in DECODERF mode the queue rotates, so frames
            // alternate between the r and f engines.
            String key = (String) queue.poll();
            info = null;
            // With no free key, info stays null and the frame is handled as a failure below.
            if (key != null) {
                switch (decodeMode) {
                    case DECODER:
                        info = DecodeRMode(key, data, width, height);
                        break;
                    case DECODEF:
                        info = DecodeFMode(key, data, width, height);
                        break;
                    case DECODERF:
                        info = DecodeRFMode(key, data, width, height);
                        break;
                }
            }
            long time = System.currentTimeMillis() - start;
            DebugLog.verbose("DL.doDecode", "Thread-" + Thread.currentThread().getName() + ":It takes " + time + " ms to decode!");

            // The success-saving modes save only frames that produced at least one result.
            if (info != null && info.size() > 0) {
                DebugLog.verbose("DL.doDecode", "Decoding is success");
                switch (saveMode) {
                    case SAVEDECODESUCCESSALLBMP:
                    case SAVEDECODESUCCESSLASTBMP:
                        BarcodeUtils.saveFrames(cxt, data, width, height, "", saveMode);
                        break;
                    case NOTSAVE:

                    default:
                        break;
                }
                // The class lock makes checking startDecoding, clearing it through stopDecoding
                // and calling back one indivisible step, so two finished decodes cannot both
                // report after a single startDecoding.
                synchronized (DecoderLibrary.class) {
                    if (startDecoding) {
                        stopDecoding();
                        if (previewFrameCallBack != null) {
                            previewFrameCallBack.receivedDecodedData(info);
                        }
                    }
                }
            } else {
                DebugLog.verbose("DL.doDecode", "Decoding is failure:" + info);
                if (decodeFailureCallback != null) {
                    decodeFailureCallback.decodeFailure();
                }

            }
            // Reopened after success and failure alike; after a success startDecoding is already
            // false, so the callbacks still skip frames until startDecoding is called again.
            canAccessFlag = 1;
        }
    }

    /**
     * Decodes with the r engine when the key is "r" and tags each result with setFromWhere(1); any
     * other key gives null. A watchdog thread kills the engine if the decode runs past
     * timeOutForkill, and the key goes back into queue once the engine returns.
     */
    private ArrayList<SymbologyData> DecodeRMode(String key, byte[] data, int width, int height) {
        Object syncObject = new Object();
        ArrayList<SymbologyData> symbologyDatas = null;
        if ("r".equals(key)) {
            DebugLog.debug("DL.doDecode", "Thread-" + Thread.currentThread().getName() + ":r decode library is idle,assign tasks to the decode library r");
            // A new watchdog thread is started for every r decode and ends as soon as it is
            // notified or its wait runs out.
            DecodeTimeoutTask timeoutTask = new DecodeTimeoutTask(syncObject);
            new Thread(timeoutTask).start();
            symbologyDatas = DecodeEngine.startDecode(data, width, height);
            queue.add("r");
            // decodeFinished is set under the same lock that the watchdog checks before waiting,
            // so a decode that ends before the watchdog begins waiting still keeps it from waiting
            // the full timeout.
            synchronized (syncObject) {
                timeoutTask.decodeFinished = true;
                syncObject.notify();
            }
            if (symbologyDatas != null && symbologyDatas.size() > 0) {
                for (int i = 0; i < symbologyDatas.size(); i++) {
                    symbologyDatas.get(i).setFromWhere(1);
                }
            }
        }
        return symbologyDatas;
    }

    /**
     * Handles both engines for DECODERF: key "r" runs the r engine under the same watchdog as
     * DecodeRMode and tags results 1, key "f" runs the f engine with no watchdog and tags them 2.
     * Starting from queue ["r", "f"], the first frame polls r and re-adds it to give ["f", "r"],
     * so the second frame uses f.
     */
    private ArrayList<SymbologyData> DecodeRFMode(String key, byte[] data, int width, int height) {
        Object syncObject = new Object();
        ArrayList<SymbologyData> symbologyDatas = null;
        if ("r".equals(key)) {
            DebugLog.debug("DL.doDecode", "Thread-" + Thread.currentThread().getName() + ":r decode library is idle,assign tasks to the decode library t0");
            DecodeTimeoutTask timeoutTask = new DecodeTimeoutTask(syncObject);
            new Thread(timeoutTask).start();
            symbologyDatas = DecodeEngine.startDecode(data, width, height);
            queue.add("r");
            synchronized (syncObject) {
                timeoutTask.decodeFinished = true;
                syncObject.notify();
            }
            if (symbologyDatas != null && symbologyDatas.size() > 0) {
                for (int i = 0; i < symbologyDatas.size(); i++) {
                    symbologyDatas.get(i).setFromWhere(1);
                }
            }
        }

        if ("f".equals(key)) {
            DebugLog.debug("DL.doDecode", "Thread-" + Thread.currentThread().getName() + ":f decode library is idle,assign tasks to the decode library t1");
            symbologyDatas = DecodeEngine.startDecodeF(data, width, height);
            queue.add("f");
            if (symbologyDatas != null && symbologyDatas.size() > 0) {
                for (int i = 0; i < symbologyDatas.size(); i++) {
                    symbologyDatas.get(i).setFromWhere(2);
                }
            }
        }
        return symbologyDatas;
    }

    /**
     * Decodes with the f engine when the key is "f", adds the key back and tags each result with
     * setFromWhere(2); any other key gives null. This path has no watchdog.
     */
    private ArrayList<SymbologyData> DecodeFMode(String key, byte[] data, int width, int height) {
        ArrayList<SymbologyData> symbologyDatas = null;
        if ("f".equals(key)) {
            DebugLog.debug("DL.doDecode", "Thread-" + Thread.currentThread().getName() + ":f decode library is idle,assign tasks to the decode library f");
            symbologyDatas = DecodeEngine.startDecodeF(data, width, height);
            queue.add("f");
            if (symbologyDatas != null && symbologyDatas.size() > 0) {
                for (int i = 0; i < symbologyDatas.size(); i++) {
                    symbologyDatas.get(i).setFromWhere(2);
                }
            }
        }
        return symbologyDatas;
    }

    /**
     * Watchdog for one r decode: it waits on the shared lock for up to timeOutForkill and kills
     * the engine if the full time passed without a notify.
     */
    public class DecodeTimeoutTask implements Runnable {
        private Object lock;
        /**
         * Written by the decoding thread and read by the watchdog, each time while holding lock.
         */
        private boolean decodeFinished;

        public DecodeTimeoutTask(Object lock) {
            this.lock = lock;
        }

        @Override
        public void run() {
            long start = System.currentTimeMillis();
            try {
                synchronized (lock) {
                    if (!decodeFinished) {
                        // The wait ends early when the decoding thread calls notify.
                        lock.wait(timeOutForkill);
                    }
                }
            } catch (InterruptedException e) {

            }
            long _time = System.currentTimeMillis() - start;
            DebugLog.debug("Timeout", "time:" + _time);
            // Elapsed time rather than the flag decides the kill; with the default 500 ms, a
            // decode that signals after 120 ms leaves about 120 ms elapsed, so no kill happens,
            // while a decode still running at 500 ms is killed.
            if (_time >= timeOutForkill) {
                DebugLog.debug("kill", "DecodeEngine.kill() and It takes " + _time);
                DecodeEngine.kill();
            }
            if (mTimeOutBackgroundHandler != null) {
                mTimeOutBackgroundHandler.removeCallbacksAndMessages(null);
            }
        }
    }


    public long getOpenCameraTime() {
        return openCameraTime;
    }

    /**
     * 每隔时间触发
     */
    public void circleAutoFocus() {
        sharedObject();
        cameraManagerInterface.scheduleAutoFocus();
    }

    /**
     * Stores the chosen angle in cameraDisplayOrientation; Camera1.startPreview and surfaceChanged
     * then use it in place of the orientation worked out from the display. For example,
     * ROTATION_270 stores 270.
     */
    public void setDisplayOrientation(Rotation rotation) {
        DebugLog.debug("DL", "setDisplayOrientation(" + rotation.ordinal() + ")");
        sharedObject();
        switch (rotation) {
            case ROTATION_0:
                this.cameraDisplayOrientation = 0;
                break;
            case ROTATION_90:
                this.cameraDisplayOrientation = 90;
                break;
            case ROTATION_180:
                this.cameraDisplayOrientation = 180;
                break;
            case ROTATION_270:
                this.cameraDisplayOrientation = 270;
                break;
        }
    }

    /**
     * Tears down in order: camera first, so no new frames arrive, then the engine service, then
     * the threads, and finally clears the singleton so later calls on this instance throw and the
     * next sharedObject builds a new one.
     */
    public void closeSharedObject() {
        DebugLog.debug("DL", "closeSharedObject()");
        sharedObject();
        closeCamera();
        DecodeEngine.closeConnectService();
        // The camera thread is handed to a ThreadQuitTask on the main looper instead of being quit
        // here, so release tasks that closeCamera has just posted to it are already queued ahead
        // of that quit.
        stopBackgroundThread();
        // quitSafely lets messages already due on each thread run before its looper stops.
        mDecodeBackgroundThread.quitSafely();
        mTimeOutBackgroudThread.quitSafely();
        mImageBackgroundThread.quitSafely();
        decoderLibrary = null;
    }


    /**
     * 默认是500ms，如果是小于20ms，则会等于20ms
     */
    public void setDecodeTimeOut(long timeoutLong) {
        DebugLog.debug("DL", "setDecodeTimeOut(" + timeoutLong + ")");
        if (timeoutLong < 20) {
            timeoutLong = 20;
        }
        this.timeOutForkill = timeoutLong;
    }


    public Focus getmFocusMode() {
        return mFocusMode;
    }

    /**
     * Takes the opposite of its argument: setPreviewOn(false) sets preview and mSurfaceCreated to
     * true, so Camera1 draws into the offscreen surfaceTexture and starts previewing without
     * waiting for an on-screen surface, and Camera2 skips the TextureView.
     */
    public void setPreviewOn(boolean preview) {
        this.preview = !preview;
        this.mSurfaceCreated = !preview;
    }


    /**
     * Camera1 works this out from Camera.CameraInfo and Camera2 from the camera characteristics;
     * neither reads cameraDisplayOrientation.
     */
    public int getDisplayOrientation() {
        sharedObject();
        return cameraManagerInterface.getDisplayOrientation();
    }

    /**
     * true logs everything from VERBOSE upwards, false only errors.
     */
    public void showLog(boolean showLog) {
        DebugLog.debug("DL", "showLog(" + showLog + ")");
        if (showLog) {
            DebugLog.setLogLevel(DebugLog.VERBOSE);
        } else {
            DebugLog.setLogLevel(DebugLog.ERROR);
        }
    }

    /**
     * Does nothing once mBackgroundHandler is null, so a second call is harmless;
     * mCameraBackgroundHandler stays set, but work posted to it after the quit task has run is not
     * processed.
     */
    public synchronized void stopBackgroundThread() {
        DebugLog.debug("DL", "stopBackgroundThread()");
        if (this.mBackgroundHandler != null) {
            if (this.mCameraBackgroundThread != null) {
                this.mBackgroundHandler.post(new ThreadQuitTask(this, this.mCameraBackgroundThread));
            }
            this.mBackgroundHandler = null;
            this.mCameraBackgroundThread = null;
        }
    }

    /**
     * The decode thread is created only inside the branch that creates a new camera thread, so
     * both start together on the first call and later calls change nothing.
     */
    public synchronized void startBackgroundThread() {
        DebugLog.debug("DL", "startBackgroundThread()");
        if (this.mCameraBackgroundThread != null) {
            DebugLog.debug("DL", "Background thread already started!");
        } else {
            this.mCameraBackgroundThread = new HandlerThread("CameraBackground", Process.THREAD_PRIORITY_BACKGROUND);
            this.mCameraBackgroundThread.start();
            this.mCameraBackgroundHandler = new Handler(this.mCameraBackgroundThread.getLooper());

            DebugLog.debug("DL", "startDecodeBackgroundThread()");
            if (mDecodeBackgroundThread != null) {
                DebugLog.debug("DL", "The Decode thread already started!");
            } else {
                mDecodeBackgroundThread = new HandlerThread("DoDocodeBackground", Process.THREAD_PRIORITY_BACKGROUND);
                mDecodeBackgroundThread.start();
                mDecodeBackgroundHandler = new Handler(mDecodeBackgroundThread.getLooper());
            }
        }
    }

    private HandlerThread mTimeOutBackgroudThread;
    private Handler mTimeOutBackgroundHandler;

    /**
     * Creates the timeout thread once; DecodeTimeoutTask clears its pending messages.
     */
    public synchronized void startTimeoutThread() {
        if (mTimeOutBackgroudThread != null) {
            DebugLog.debug("DL", "time out thread already started!");
        } else {
            mTimeOutBackgroudThread = new HandlerThread("timeOutThread", Process.THREAD_PRIORITY_BACKGROUND);
            mTimeOutBackgroudThread.start();
            this.mTimeOutBackgroundHandler = new Handler(mTimeOutBackgroudThread.getLooper());
        }
    }


    /**
     * Camera1 creates its SurfaceView on the first call; Camera2 already built its TextureView in
     * its constructor.
     */
    public View getCameraPreview() {
        DebugLog.debug("DL", "getCameraPreview()");
        sharedObject();
        return cameraManagerInterface.getPreview();
    }

    /**
     * Sets a raw Camera.Parameters key on Camera1 while the camera is open; Camera2 ignores it.
     */
    public void setCameraParam(String key, String value) {
        sharedObject();
        cameraManagerInterface.setCameraParam(key, value);
    }

    /**
     * Returns the open Camera1 camera or null; Camera2 always gives null.
     */
    public Camera getCamera() {
        sharedObject();
        return cameraManagerInterface.getCamera();
    }

    /**
     * Camera2 returns the builder made by its last startPreview; Camera1 returns null.
     */
    public CaptureRequest.Builder getCaptureRequestBuilder() {
        sharedObject();
        return cameraManagerInterface.getCaptureRequestBuilder();
    }

    /**
     * Camera2 returns the current capture session, which is null after stopPreviewSync; Camera1
     * returns null.
     */
    public CameraCaptureSession getCameraCaptureSession() {
        sharedObject();
        return cameraManagerInterface.getCaptureSession();
    }

    public void setCaptureBuilerAndSessionCallback(BuilderAndSessionCallback builderAndSessionCallback) {
        DebugLog.debug("DL", "setCaptureBuilerAndSessionCallback()");
        sharedObject();
        this.mBuilderAndSessionCallback = builderAndSessionCallback;
    }


    /**
     * Camera1 stores the resolution and applies the closest supported size at once if the camera
     * is open; Camera2 only stores it for the next startPreview.
     */
    public void setPreviewResolution(Resolution resolution) {
        sharedObject();
        cameraManagerInterface.setDecoderResolution(resolution);
    }

    /**
     * Camera1 sets the zoom index if the camera supports zoom; Camera2 ignores it.
     */
    public void setZoomValue(int zoomValue) {
        sharedObject();
        cameraManagerInterface.setZoom(zoomValue);
    }

    /**
     * Camera1 sets the exposure compensation while the camera is open; Camera2 ignores it.
     */
    public void setExposureValue(int value) {
        sharedObject();
        cameraManagerInterface.setExposure(value);
    }


    /**
     * Unlike most accessors this skips the closed-instance check; Camera1 returns 0 when no camera
     * is open, Camera2 returns -1 when the characteristics cannot be read.
     */
    public float getMaxZoom() {
        return cameraManagerInterface.getMaxZoom();
    }


    /**
     * Only records the state; Camera1 applies it on the next preview start, while switchTorch
     * changes the light immediately.
     */
    public void setTorch(boolean val) {
        this.torchOn = val;
    }

    public void switchTorch(boolean val) {
        sharedObject();
        cameraManagerInterface.setFlash(val);
    }

    /**
     * Returns false only when the switch needed to reopen a camera and that failed; picking the
     * current type returns true without doing anything.
     */
    public boolean setCameraType(CameraType type) {
        sharedObject();
        return cameraManagerInterface.setCameraType(type);
    }

    /**
     * Called by the surface callbacks: it starts the preview that was asked for while the surface
     * did not yet exist, and does nothing if preview is already running or was never asked for.
     */
    private void isStartCameraPreview() {
        DebugLog.debug("DL", "this.cameraPreviewOn:" + this.cameraPreviewOn + " this.mPreviewStarted:" + this.mPreviewStarted);
        if (this.cameraPreviewOn && !this.mPreviewStarted) {
            startCameraPreview();
        }
    }

    /**
     * Zoom value 10 is set after every start; with Camera1 this only takes effect when zoom is
     * supported, and Camera2 ignores it.
     */
    public void startCameraPreview() {
        DebugLog.debug("DL", "startCameraPreview()");
        sharedObject();
        cameraManagerInterface.startPreview();
        setZoomValue(10);
    }

    public void stopCameraPreview() {
        sharedObject();
        cameraManagerInterface.stopPreview(this.syncOn);
    }

    /**
     * Decoding stops first, so frames arriving during teardown are not submitted; Camera1
     * stopPreview also releases the camera itself, and the extra releaseCamera call then finds the
     * camera closed or its release pending and returns.
     */
    public void closeCamera() {
        DebugLog.debug("DL", "closeCamera()");
        sharedObject();
        stopDecoding();
        stopCameraPreview();
        cameraManagerInterface.releaseCamera(this.syncOn);
    }

    public boolean isPreviewCreated() {
        return mSurfaceCreated;
    }

    /**
     * Guard used by most public methods: after closeSharedObject it throws IllegalStateException
     * instead of touching released threads and camera.
     */
    private void sharedObject() {
        if (decoderLibrary == null) {
            DebugLog.debug("DL", "Shared object has already been closed!");
            throw new IllegalStateException("Shared object has already been closed!");
        }
    }

    /**
     * canAccessFlag is cleared before the closed check, so the gate shuts even when this call then
     * throws.
     */
    public synchronized void stopDecoding() {
        DebugLog.debug("DL", "stopDecoding()");
        canAccessFlag = 0;
        sharedObject();
        cameraManagerInterface.stopDecoding();
    }

    /**
     * Opening the gate here lets the very next frame go to the decoder.
     */
    public void startDecoding() {
        DebugLog.debug("DL", "startDecoding()");
        canAccessFlag = 1;
        sharedObject();
        cameraManagerInterface.startDecoding();
    }

    /**
     * Replaces the result listener; passing null stops results from being delivered without
     * stopping decoding.
     */
    public void setCallback(DecoderLibraryCallBack previewFrameCallBack) {
        DebugLog.debug("DL", "setCallback(" + previewFrameCallBack + ")");
        sharedObject();
        this.previewFrameCallBack = previewFrameCallBack;
    }

    public void setPreviewCallback(PreviewCallBack callback) {
        DebugLog.debug("DL", "setPreviewCallback(" + callback + ")");
        sharedObject();
        this.previewBytesCallback = callback;
    }

    public void setDecodeFailureCallback(DecodeFailureCallback decodeFailureCallback) {
        DebugLog.debug("DL", "setDecodeFailureCallback(" + decodeFailureCallback + ")");
        sharedObject();
        this.decodeFailureCallback = decodeFailureCallback;
    }

    /**
     * Maps each Resolution to the size in its name; for example Resolution_1208x800 becomes 1208
     * by 800.
     */
    private PreviewSize toPreviewSize(Resolution resolution) {
        switch (resolution) {
            case Resolution_1920x1080:
                return new PreviewSize(1920, 1080);
            case Resolution_1280x720:
                return new PreviewSize(1280, 720);
            case Resolution_640x480:
                return new PreviewSize(640, 480);
            case Resolution_1208x800:
                return new PreviewSize(1208, 800);
            case Resolution_1280x800:
                return new PreviewSize(1280, 800);
            case Resolution_1600x1200:
                return new PreviewSize(1600, 1200);
            case Resolution_1280x960:
                return new PreviewSize(1280, 960);
            case Resolution_4160x3120:
                return new PreviewSize(4160, 3120);
            case Resolution_352x288:
                return new PreviewSize(352, 288);
            default:
                DebugLog.debug("DL", "Unknown value for resolution:" + resolution);
                return new PreviewSize(0, 0);
        }
    }

    /**
     * Common interface over the two camera APIs; methods one API lacks return null, zero or do
     * nothing in that implementation.
     */
    public interface CameraController {
        View getPreview();

        void startPreview();

        boolean openCamera();

        void startDecoding();

        void stopDecoding();

        void stopPreview(boolean synchronous);

        void releaseCamera(boolean synchronous);

        void scheduleAutoFocus();

        boolean setCameraType(CameraType cameraType);

        void setFlash(boolean val);

        void setFocusMode(Focus focus);

        void setAutoFocusRate(int rate);

        void setZoom(int zoomValue);

        int getDisplayOrientation();

        void setExposure(int value);

        float getMaxZoom();

        void setDecoderResolution(Resolution resolution);

        void setCameraParam(String type, String value);

        Camera getCamera();


        CaptureRequest.Builder getCaptureRequestBuilder();

        CameraCaptureSession getCaptureSession();

    }

    /**
     * Legacy Camera API controller: it opens the camera on the camera thread, receives frames as
     * the registered PreviewCallback, and closes the camera whenever its preview stops.
     */
    public class Camera1 implements Camera.PreviewCallback, CameraController {
        private Camera camera;
        private CameraPreview previewView;
        /**
         * Guards the camera field during open, preview start and stop, focus-mode changes and
         * release, which run on different threads.
         */
        private final Object cameraLock = new Object();
        private final Object zoomLock = new Object();
        private List supportedFlashModes = null;
        private List supportedFocusModes;
        /**
         * Sent to camera.autoFocus by autoFocusWithMode and autoFocusCurrentMode.
         */
        Camera.AutoFocusCallback autoFocusCallback = new AutoFocusListener(DecoderLibrary.this, this);
        /**
         * Set when autoFocus is started in auto mode and cleared by stopPreviewSync and
         * resetFocusing.
         */
        private boolean focusInProgress = false;

        private boolean previewEnabled = true;
        private volatile boolean isDecoding = false;

        private Camera1() {
        }

        /**
         * Creates the SurfaceView on first use and returns the same view after that.
         */
        @Override
        public View getPreview() {
            if (this.previewView == null) {
                this.previewView = new CameraPreview(cxt);
            }
            return this.previewView;
        }

        /**
         * SurfaceView preview for Camera1; its constructor registers it as the holder callback and
         * stores the holder in the shared surfaceHolder field, from which startPreview attaches
         * the camera.
         */
        public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
            private CameraPreview(Context context) {
                super(context);
                surfaceHolder = this.getHolder();
                surfaceHolder.addCallback(this);
                surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                DebugLog.debug("DL.CameraPreview", "CameraPreview()");
            }

            /**
             * Enlarges the view so the preview fills it without distortion and centres it,
             * cropping the overflow. With a 1080x1920 view, a 640x480 preview and orientation 90,
             * the image becomes 480x640; 1080*640 is less than 1920*480, so the size is 1440x1920
             * and translationX is (1080-1440)/2 = -180.
             */
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                int viewWidth = this.getMeasuredWidth();
                int viewHeight = this.getMeasuredHeight();
                PreviewSize previewSize = Camera1.this.getPreviewSize();
                if (previewSize != null) {
                    int imageWidth = previewSize.width;
                    int imageHeight = previewSize.height;
                    int orientation = Camera1.this.getCameraOrientation();
                    // At 90 or 270 degrees the image is shown turned a quarter turn, so its width
                    // and height swap before the aspect-ratio comparison.
                    if (90 == orientation || 270 == orientation) {
                        int swap = imageWidth;
                        imageWidth = imageHeight;
                        imageHeight = swap;
                    }
                    int finalWidth;
                    int finalHeight;
                    // Compares aspect ratios by cross-multiplying, which avoids floating-point
                    // division.
                    if (viewWidth * imageHeight < viewHeight * imageWidth) {
                        finalWidth = imageWidth * viewHeight / imageHeight;
                        finalHeight = viewHeight;
                    } else {
                        finalHeight = imageHeight * viewWidth / imageWidth;
                        finalWidth = viewWidth;
                    }
                    DebugLog.debug("DL.Camera1", "width:" + finalWidth + "  height:" + finalHeight);
                    this.setMeasuredDimension(finalWidth, finalHeight);
                    float translationX = (viewWidth - finalWidth) / 2.0F;
                    float translationY = (viewHeight - finalHeight) / 2.0F;
                    this.setTranslationX(translationX);
                    this.setTranslationY(translationY);
                }
            }

            /**
             * Marks the surface ready and starts preview if it was asked for before the surface
             * existed.
             */
            public void surfaceCreated(SurfaceHolder holder) {
                DebugLog.debug("DL.CameraPreview", "surfaceCreated()");
                DecoderLibrary.this.mSurfaceCreated = true;
                isStartCameraPreview();
            }

            /**
             * The third argument, named height here, is the width that SurfaceHolder.Callback
             * passes, and the fourth is the height. With no custom orientation, the display
             * rotation picks the display orientation: 0 gives 90, 90 gives 0, 180 gives 270 and
             * 270 gives 180. Any exception is only logged.
             */
            public void surfaceChanged(SurfaceHolder holder, int format, int height, int width) {
                DebugLog.debug("DL.CameraPreview", "surfaceChanged(" + height + ", " + width + ")");

                try {
                    if (Camera1.this.camera != null) {
                        Camera.Parameters parameters = Camera1.this.camera.getParameters();

                        if (cameraDisplayOrientation >= 0) {
                            parameters.setPreviewSize(width, height);
                            Camera1.this.camera.setDisplayOrientation(cameraDisplayOrientation);
                        } else {
                            Display display = ((WindowManager) cxt.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                            if (display.getRotation() == Surface.ROTATION_0) {
                                parameters.setPreviewSize(width, height);
                                Camera1.this.camera.setDisplayOrientation(90);
                            }
                            if (display.getRotation() == Surface.ROTATION_90) {
                                parameters.setPreviewSize(width, height);
                                Camera1.this.camera.setDisplayOrientation(0);
                            }
                            if (display.getRotation() == Surface.ROTATION_180) {
                                parameters.setPreviewSize(width, height);
                                Camera1.this.camera.setDisplayOrientation(270);
                            }
                            if (display.getRotation() == Surface.ROTATION_270) {
                                parameters.setPreviewSize(height, width);
                                Camera1.this.camera.setDisplayOrientation(180);
                            }
                        }
                    }
                } catch (Exception e) {
                    DebugLog.debug("DL.SurfaceChangedException:", e.toString());
                }
            }

            /**
             * Losing the surface stops preview, which on Camera1 also releases the camera.
             */
            public void surfaceDestroyed(SurfaceHolder holder) {
                DebugLog.debug("DL.CameraPreview", "surfaceDestroyed");
                DecoderLibrary.this.mSurfaceCreated = false;
                Camera1.this.stopPreview(DecoderLibrary.this.syncOn);
            }
        }

        /**
         * A positive rate enables the frame-count autofocus in onPreviewFrame and switches to
         * Focus_Fix_Normal; zero or negative rates change nothing.
         */
        @Override
        public void setAutoFocusRate(int rate) {
            if (rate > 0) {
                frameRate = rate;
                isAddRate = true;
                mFocusMode = Focus.Focus_Fix_Normal;
            }

        }

        @Override
        public void setFocusMode(Focus focus) {
            mFocusMode = focus;
        }


        @Override
        public void scheduleAutoFocus() {
            autoFocusHandler.postDelayed(new AutoFocusTask(this), circleAutoFocusTime);
        }

        @Override
        public int getDisplayOrientation() {
            return getCameraOrientation();
        }


        @Override
        public void setFlash(boolean val) {
            setTorchEnabled(val);
        }

        /**
         * A release already pending shows up as a closed mConditionVariable, so block(1) returns
         * false and this call returns. Otherwise the gate is closed and the release runs here or,
         * without synchronous, as a ReleaseCamera1Task on the camera thread. With no camera the
         * gate is simply opened so openCamera does not wait.
         */
        @Override
        public void releaseCamera(boolean synchronous) {
            DebugLog.debug("DL.Camera1", "releaseCamera(synchronous " + synchronous + ")");
            if (this.camera == null) {
                DebugLog.debug("DL.Camera1", "releaseCamera(): camera already closed");
                DecoderLibrary.this.mConditionVariable.open();
            } else if (!DecoderLibrary.this.mConditionVariable.block(1L)) {
                DebugLog.debug("DL.Camera1", "releaseCamera(): releaseCamera() already pending");
            } else {
                DecoderLibrary.this.mConditionVariable.close();
                if (synchronous) {
                    releaseCameraSync();
                } else {
                    cameraBackgroundHandler(new ReleaseCamera1Task(this));
                }
            }
        }


        /**
         * Reads, changes and writes back the full parameter set; a value the camera rejects is
         * only logged.
         */
        @Override
        public void setCameraParam(String type, String value) {
            DebugLog.debug("DL.Camera1", "setCameraParam(" + type + "," + value + ")");
            if (this.camera != null) {
                try {
                    Camera.Parameters p = this.camera.getParameters();
                    p.set(type, value);
                    this.camera.setParameters(p);
                } catch (RuntimeException e) {
                    Log.e("DL.Camera1", "Could not set camera parameters " + type + "," + value + ":" + e);
                }

            }
        }

        @Override
        public Camera getCamera() {
            return this.camera == null ? null : camera;
        }

        @Override
        public CaptureRequest.Builder getCaptureRequestBuilder() {
            return null;
        }

        @Override
        public CameraCaptureSession getCaptureSession() {
            return null;
        }


        /**
         * Stops preview before releasing, and removes the preview callback so no frame from the
         * released camera reaches onPreviewFrame; the gate is opened again once the camera field
         * is null.
         */
        public void releaseCameraSync() {
            DebugLog.debug("DL.Camera1", "releaseCameraSynchronous()");
            try {
                stopPreviewSync();
                synchronized (this.cameraLock) {
                    if (this.camera == null) {
                        DebugLog.debug("DL.Camera1", "releaseCamera(): camera already closed");
                        DecoderLibrary.this.mConditionVariable.open();
                    } else {
                        DecoderLibrary.this.mConditionVariable.close();
                        DebugLog.debug("DL.Camera1", "mCamera.setPreviewCallback(null)");
                        this.camera.setPreviewCallback(null);
                        DebugLog.debug("DL.Camera1", "mCamera.release()");
                        this.camera.release();
                        this.camera = null;
                        DecoderLibrary.this.mConditionVariable.open();
                    }
                }
            } catch (Exception e) {
                DebugLog.debug("DL.Camera1", "Error in releaseCameraSynchronous(): " + e);
                return;
            }
        }


        /**
         * Switching type with a camera open stops and releases it synchronously, clears the cached
         * mode lists, which belong to the old camera, reopens on the new id, and restarts preview
         * if it was running or asked for. With no camera open, only the type changes.
         */
        @Override
        public boolean setCameraType(CameraType cameraType) {
            if (mCameraType == cameraType) {
                mCameraType = cameraType;
                return true;
            }
            boolean shouldRestartPreview = cameraPreviewOn || DecoderLibrary.this.mPreviewStarted;
            boolean hadCamera = camera != null;

            if (hadCamera) {
                this.stopPreview(true);
                this.releaseCamera(true);
            }
            mCameraType = cameraType;
            this.supportedFocusModes = null;
            this.supportedFlashModes = null;
            if (hadCamera) {
                if (!this.openCamera()) {
                    return false;
                }

                if (shouldRestartPreview) {
                    this.startPreview();
                }
            }
            return true;
        }


        /**
         * Runs only while a camera is open and previewing: it turns the torch off, cancels
         * autofocus, stops the preview, then releases the camera as well, so the next startPreview
         * opens the camera again.
         */
        @Override
        public void stopPreview(boolean synchronous) {
            DebugLog.debug("DL.Camera1", "stopCameraPreview(synchronous " + synchronous + ")");
            // Cleared first so surface callbacks that follow do not restart preview.
            cameraPreviewOn = false;
            if (this.camera != null && mPreviewStarted) {
                this.setTorchEnabled(false);
                DecoderLibrary.this.mPreviewStarted = false;
                this.camera.cancelAutoFocus();
                DebugLog.debug("DL.Camera1", "cancelled auto focus");

                try {
                    if (synchronous) {
                        this.stopPreviewSync();
                    } else {
                        cameraBackgroundHandler(new StopPreview1Task(this));
                    }
                } catch (Exception e) {
                    DebugLog.debug("DL.Camera1", "Error in stopCameraPreview(): " + e);
                }
                this.releaseCamera(synchronous);
            } else {
                DebugLog.debug("DL.Camera1", "stopCameraPreview(): Preview is already stopped");
            }
        }

        /**
         * Detaches the frame callback before stopping, so no frame arrives mid-stop, and resets
         * the focus and decoding flags under cameraLock.
         */
        public void stopPreviewSync() {
            DebugLog.debug("DL.Camera1", "stopCameraPreviewSynchronous()");
            try {

                synchronized (cameraLock) {
                    if (this.camera == null) {
                        DebugLog.debug("DL.Camera1", "stopCameraPreviewSynchronous(): mCamera is null!");
                        return;
                    }
                    DebugLog.debug("DL.Camera1", "mCamera.setPreviewCallback(null)");
                    this.camera.setPreviewCallback(null);
                    DebugLog.debug("DL.Camera1", "mCamera.stopPreview()");
                    this.camera.stopPreview();
                    this.focusInProgress = false;
                    this.isDecoding = false;
                }
            } catch (Exception e) {
                DebugLog.verbose("DL.Camera1", "Error in stopCameraPreviewSynchronous():", e);
            }
        }

        /**
         * Opens the camera if needed, attaches the holder or offscreen texture, sets the display
         * orientation, and starts preview only when a surface is ready; if not, surfaceCreated
         * later calls isStartCameraPreview to finish the job. Opening can block up to
         * timeOutWaitingClose plus timeOutWaitingOpen, and any failure is only logged.
         */
        @Override
        public void startPreview() {
            DebugLog.debug("DL.Camera1", "startCameraPreview()");
            // Set before any check, so a preview asked for before the surface exists is
            // remembered.
            cameraPreviewOn = true;
            this.isDecoding = false;
            if (DecoderLibrary.this.mPreviewStarted) {
                DebugLog.debug("DL.Camera1", "startCameraPreview() preview already started");
            } else {

                try {
                    if (!this.openCamera()) {
                        return;
                    }
                    synchronized (this.cameraLock) {
                        DebugLog.debug("DL.Camera1", "mHolder " + surfaceHolder);
                        DebugLog.debug("DL.Camera1", "mSurfaceCreated" + mSurfaceCreated);
                        // The holder is attached only once the surface exists; without it the
                        // preview would have nothing to draw on.
                        if (surfaceHolder != null && mSurfaceCreated) {
                            DebugLog.debug("DL.Camera1", "mCamera.setPreviewDisplay(mHolder)");
                            camera.setPreviewDisplay(surfaceHolder);
                        }
                        int cameraOrientation = getCameraOrientation();

                        if (preview) {
                            camera.setPreviewTexture(surfaceTexture);
                        }

                        // A custom orientation from setDisplayOrientation wins over the one worked
                        // out from the camera and display.
                        if (DecoderLibrary.this.cameraDisplayOrientation >= 0) {
                            DebugLog.debug("DL.Camera1", "customize: mCamera.setDisplayOrientation(" + DecoderLibrary.this.cameraDisplayOrientation + ")");
                            camera.setDisplayOrientation(DecoderLibrary.this.cameraDisplayOrientation);
                        } else {
                            DebugLog.debug("DL.Camera1", "original: mCamera.setDisplayOrientation(" + cameraOrientation + ")");
                            camera.setDisplayOrientation(cameraOrientation);
                        }

                        // Torch and focus mode can only be applied once the camera is previewing,
                        // so both follow camera.startPreview.
                        if (mSurfaceCreated) {
                            DebugLog.debug("DL.Camera1", "mCamera.startPreview()");
                            camera.startPreview();
                            mPreviewStarted = true;
                            this.setTorchEnabled(torchOn);
                            this.applyFocusMode(mFocusMode);
                        }
                    }
                } catch (Exception e) {
                    DebugLog.debug("DL.Camera1", "Exception: " + e);
                    return;
                }
            }
        }

        /**
         * Returns null when the camera cannot report its parameters.
         */
        private String getCurrentFocusMode() {
            String focusMode = null;

            try {
                focusMode = this.camera.getParameters().getFocusMode();
            } catch (Exception e) {
            }

            return focusMode;
        }

        /**
         * Starts one autofocus cycle only for the "auto" mode passed in, with an open camera and
         * running preview; otherwise it just logs.
         */
        public void autoFocusWithMode(String autoFocusMode) {
            DebugLog.debug("DL.Camera1", "startAutoFocus() mCamera=" + this.camera + " mPreviewStarted=" + DecoderLibrary.this.mPreviewStarted);
            if (this.camera != null && "auto".equals(autoFocusMode) && DecoderLibrary.this.mPreviewStarted) {
                try {
                    DebugLog.debug("DL.Camera1", "mCamera.autoFocus(autoFocusCallBack)");
                    this.camera.autoFocus(this.autoFocusCallback);
                } catch (Exception e) {
                    Log.e("DL.Camera1", "mCamera.autoFocus(autoFocusCallback): " + e);
                }
            } else {
                DebugLog.debug("DL.Camera1", "Skipping mCamera.autoFocus(autoFocusCallback)");
            }
        }

        /**
         * Like autoFocusWithMode but reads the mode from the camera and marks focusInProgress;
         * continuous and fixed modes are skipped.
         */
        public void autoFocusCurrentMode() {
            DebugLog.debug("DL.Camera1", "startAutoFocus() mCamera=" + this.camera + " mFocusMode=" + DecoderLibrary.this.mFocusMode + " mPreviewStarted=" + DecoderLibrary.this.mPreviewStarted);
            if (this.camera != null && "auto".equals(this.getCurrentFocusMode()) && mPreviewStarted) {
                try {
                    DebugLog.debug("DL.Camera1", "mCamera.autoFocus(autoFocusCallBack)");
                    this.camera.autoFocus(this.autoFocusCallback);
                    this.focusInProgress = true;
                } catch (Exception e) {
                    DebugLog.debug("DL.Camera1", "mCamera.autoFocus(autoFocusCallback): " + e);
                }
            } else {
                DebugLog.debug("DL.Camera1", "Skipping mCamera.autoFocus(autoFocusCallback)");
            }
        }

        /**
         * Reads, sets and writes back the parameters; the zoom index is set only when the camera
         * supports zoom, and a rejected value is only logged.
         */
        @Override
        public void setZoom(int zoomVal) {
            DebugLog.debug("DL.Camera1", "setZoomValue(" + zoomVal + ")");
            if (this.camera != null) {
                try {
                    Camera.Parameters parameters = this.camera.getParameters();
                    if (parameters.isZoomSupported()) {
                        parameters.setZoom(zoomVal);
                    }

                    this.camera.setParameters(parameters);
                } catch (RuntimeException e) {
                    DebugLog.debug("DL.Camera1", "Could not set zoom value to " + zoomVal + ":" + e);
                }

            }
        }

        /**
         * Sets exposure compensation in the camera's own steps; a rejected value is only logged.
         */
        @Override
        public void setExposure(int exposureVal) {
            DebugLog.debug("DL.Camera1", "setZoomValue(" + exposureVal + ")");
            if (this.camera != null) {
                try {
                    Camera.Parameters parameters = this.camera.getParameters();
                    parameters.setExposureCompensation(exposureVal);
                    this.camera.setParameters(parameters);
                } catch (RuntimeException e) {
                    DebugLog.debug("DL.Camera1", "Could not set zoom value to " + exposureVal + ":" + e);
                }

            }
        }

        /**
         * Returns the largest zoom index, or 0 when no camera is open or the query fails.
         */
        @Override
        public float getMaxZoom() {
            DebugLog.debug("DL.Camera1", "getMaxZoom()");
            int tmp = 0;
            if (this.camera != null) {
                try {
                    tmp = this.camera.getParameters().getMaxZoom();
                } catch (RuntimeException e) {
                    DebugLog.debug("DL.Camera1", "Could not get max zoom value to " + tmp + ":" + e);
                }
            }
            return tmp;
        }

        @Override
        public void startDecoding() {
            startDecoding = true;
        }

        @Override
        public void stopDecoding() {
            startDecoding = false;
        }


        /**
         * Success means the camera accepted the mode in setParameters; it also starts an autofocus
         * cycle when the new mode is "auto". Any exception, for example an unsupported mode, gives
         * false.
         */
        private boolean trySetFocusMode(String mode) {
            boolean supported;
            try {
                synchronized (this.cameraLock) {
                    Camera.Parameters parameters = this.camera.getParameters();
                    parameters.setFocusMode(mode);
                    this.camera.setParameters(parameters);
                    this.autoFocusCurrentMode();
                }
                supported = true;
            } catch (Exception e) {
                supported = false;
            }

            return supported;
        }

        /**
         * Tries focus modes in order and stops at the first the camera accepts.
         * supportedFocusModes must already be filled by openCameraSynchronous. Focus_Normal tries
         * continuous-picture, then continuous-video, then auto; Focus_Fix_Normal goes straight to
         * the auto attempt below; Focus_Fix_Far accepts only fixed; other values return false. On
         * a camera listing only auto and macro, Focus_Normal ends in auto.
         */
        public boolean applyFocusMode(Focus focus) {
            DebugLog.debug("DL.Camera1", "setFocus(" + focus + ")");
            DebugLog.debug("DL.Camera1", "focusModes:" + Arrays.toString(this.supportedFocusModes.toArray()));

            // Returns true at once when a camera is already open; otherwise tries to open one and
            // gives up if that fails.
            if (!DecoderLibrary.this.cameraManagerInterface.openCamera()) {
                return false;
            }

            try {
                switch (focus) {
                    case Focus_Normal:
                        if (supportedFocusModes.contains("continuous-picture")) {
                            DebugLog.debug("DL.Camera1", "setFocusMode(FOCUS_MODE_CONTINUOUS_PICTURE)");
                            if (trySetFocusMode("continuous-picture")) {
                                mFocusMode = focus;
                                return true;
                            }
                        }
                        if (supportedFocusModes.contains("continuous-video")) {
                            DebugLog.debug("DL.Camera1", "setFocusMode(FOCUS_MODE_CONTINUOUS_VIDEO)");
                            if (trySetFocusMode("continuous-video")) {
                                mFocusMode = focus;
                                return true;
                            }
                        }
                        DebugLog.debug("DL.Camera1", "setFocusMode(FOCUS_MODE_AUTO)");
                        if (supportedFocusModes.contains("auto")) {
                            DebugLog.debug("DL.Camera1", "setFocusMode(FOCUS_MODE_AUTO)");
                            if (trySetFocusMode("auto")) {
                                mFocusMode = focus;
                                return true;
                            }
                        }
                        break;
                    case Focus_Fix_Normal:
                        break;
                    case Focus_Fix_Far:
                        DebugLog.debug("DL.Camera1", "setFocusMode(FOCUS_MODE_FIXED)");
                        if (supportedFocusModes.contains("fixed")) {
                            DebugLog.debug("DL.Camera1", "setFocusMode(FOCUS_MODE_FIXED)");
                            if (trySetFocusMode("fixed")) {
                                mFocusMode = focus;
                                return true;
                            }
                        }
                        return false;
                    default:
                        return false;
                }
                // Final auto attempt, reached by Focus_Fix_Normal and by Focus_Normal when every
                // earlier mode failed.
                DebugLog.debug("DL.Camera1", "setFocusMode(FOCUS_MODE_AUTO)");
                if (supportedFocusModes.contains("auto")) {
                    DebugLog.debug("DL.Camera1", "setFocusMode(FOCUS_MODE_AUTO)");
                    if (trySetFocusMode("auto")) {
                        mFocusMode = focus;
                        return true;
                    }
                }
                return false;
            } catch (Exception e) {
                DebugLog.debug("DL.Camera1", "setFocus(" + e + ")");
                return false;
            }
        }


        /**
         * Torch on sets flash mode "torch", off sets "off"; a camera without a flash rejects this
         * and it is only logged.
         */
        public void setTorchEnabled(boolean flash) {
            DebugLog.debug("DL.Camera1", "setTorch(" + flash + ")");
            if (this.camera != null) {
                try {
                    Camera.Parameters parameters = this.camera.getParameters();
                    if (flash) {
                        DebugLog.verbose("DL.Camera1", "parameters.setFlashMode(FLASH_MODE_TORCH)");
                        parameters.setFlashMode("torch");
                    } else {
                        DebugLog.verbose("DL.Camera1", "parameters.setFlashMode(FLASH_MODE_TORCH)");
                        parameters.setFlashMode("off");
                    }

                    this.camera.setParameters(parameters);
                } catch (RuntimeException e) {
                    DebugLog.debug("DL.Camera1", "Could not set flash mode to " + flash + ":" + e);
                }

            }
        }

        /**
         * Turns the display rotation into degrees and combines it with the sensor mounting angle
         * for the current camera. A back camera mounted at 90 on a display at 0 gives
         * (90-0+360)%360 = 90; a front camera at 270 with the display at 90 gives (270+90)%360 =
         * 0, then (360-0)%360 = 0.
         */
        public int getCameraOrientation() {
            int rotation = ((WindowManager) cxt.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            int degrees = 0;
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
                    break;
                default:
                    break;
            }

            int result;
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degrees) % 360;
                // Front cameras are mirrored, so the angle is turned the other way.
                result = (360 - result) % 360;  // compensate the mirror
            } else {  // back-facing
                result = (info.orientation - degrees + 360) % 360;
            }
            return result;
        }

        private int pendingCount = 0;

        /**
         * Waits for any pending release, returns true if a camera is already open, and otherwise
         * opens on the camera thread. Called on that thread it opens directly, because waiting on
         * its own queue would block until the timeout. From other threads it posts OpenCameraTask
         * and waits up to timeOutWaitingOpen; an open that finishes after that still sets the
         * camera field.
         */
        @Override
        public synchronized boolean openCamera() {
            if (!DecoderLibrary.this.mConditionVariable.block(DecoderLibrary.this.timeOutWaitingClose)) {
                DebugLog.debug("DL.Camera1", "openCamera():Timeout waiting camera to close!");
            }

            if (this.camera != null) {
                return true;
            } else if (Thread.currentThread() == DecoderLibrary.this.mCameraBackgroundThread) {
                DebugLog.debug("DL.Camera1", "openCamera() called on background thread!");
                return this.openCameraSynchronous();
            } else {
                try {
                    // One-element array that OpenCameraTask fills in with the result of the open.
                    boolean[] opened = new boolean[]{false};
                    final CountDownLatch latch = new CountDownLatch(1);
                    cameraBackgroundHandler(new Camera1.OpenCameraTask(this, opened, latch));
                    DebugLog.debug("DL.Camera1", "Waiting for camera to open...");
                    latch.await(timeOutWaitingOpen, TimeUnit.MILLISECONDS);
                    DebugLog.debug("DL.Camera1", "b[0]: " + opened[0] + " this.mCamera:" + this.camera);
                    return opened[0] && this.camera != null;
                } catch (InterruptedException e) {
                    DebugLog.debug("DL.Camera1", "Timeout waiting for camera to open");
                    return false;
                }
            }
        }

        /**
         * Opens the camera on the camera thread, records the result and the time taken, then
         * releases the waiting caller through the latch.
         */
        public class OpenCameraTask implements Runnable {
            private boolean[] result;
            private CountDownLatch countDownLatch;
            private Camera1 camera1;

            OpenCameraTask(Camera1 camera1, boolean[] result, CountDownLatch latch) {
                this.result = result;
                this.countDownLatch = latch;
                this.camera1 = camera1;
            }

            public void run() {
                DebugLog.debug("DL.Camera1", "into run() method to open  Camera");
                long start = System.currentTimeMillis();
                this.result[0] = Camera1.this.openCameraSynchronous();
                DebugLog.debug("DL", "open camera cost " + (System.currentTimeMillis() - start) + " ms");
                DebugLog.debug("DL", "this.b[0]: " + this.result[0] + " Camera1.this.mcamera:" + Camera1.this.camera);
                openCameraTime = System.currentTimeMillis() - start;
                this.countDownLatch.countDown();
            }
        }

        /**
         * Opens the camera whose id is mCameraType.getVal(), caches the focus and flash modes it
         * supports, registers this as the frame callback, applies mResolution, asks the main
         * thread to re-measure the preview and sets central focus and metering areas. Errors are
         * only logged; the result only reports whether the camera field is non-null.
         */
        private boolean openCameraSynchronous() {
            DebugLog.debug("DL.Camera1", "openCameraSynchronous()");
            synchronized (this.cameraLock) {
                Camera.getNumberOfCameras();
                cameraId = DecoderLibrary.this.mCameraType.getVal();  //cameraId
                DebugLog.debug("camera", "===============" + cameraId);

                try {
                    this.camera = Camera.open(cameraId);
                    if (this.camera == null) {
                        DebugLog.debug("DL.Camera1", "Could not open camera!");
                        return false;
                    }
                    Camera.Parameters parameters = this.camera.getParameters();
                    this.supportedFlashModes = parameters.getSupportedFlashModes();
                    this.supportedFocusModes = parameters.getSupportedFocusModes();
                    DebugLog.debug("DL.Camera1", "mCamera.setPreviewCallBack(this)");
                    this.camera.setPreviewCallback(this);
                    this.setDecoderResolution(mResolution);
                    // Posted to the main thread because a view layout must be requested there; the
                    // preview view then re-measures against the new preview size.
                    mRequestLayoutHandler.post(new RequestLayoutTask(this));
                    this.setCenterFocus();
                    this.setCenterMetering();
                } catch (Exception e) {
                    DebugLog.debug("DL.Camera1", "Camera.open(): " + e);
                }

                return this.camera != null;
            }
        }

        /**
         * Camera.Area coordinates run from -1000 to 1000 across the field of view, so the
         * rectangle from -250 to 250 is the central quarter of the width and height; weight 1.
         * Applied only when the camera supports metering areas.
         */
        private void setCenterMetering() {
            DebugLog.debug("DL.Camera1", "setCenterMetering()");
            ArrayList areas = new ArrayList();
            Rect areaRect = new Rect(-250, -250, 250, 250);
            areas.add(new Camera.Area(areaRect, 1));
            try {
                Camera.Parameters parameters = this.camera.getParameters();
                if (parameters.getMaxNumMeteringAreas() > 0) {
                    parameters.setMeteringAreas(areas);
                    this.camera.setParameters(parameters);
                }
            } catch (Exception e) {
                Log.e("DL.Camera1", "Error in setCenterMetering(): " + e);
            }
        }

        /**
         * Uses the same central rectangle as setCenterMetering, but as the focus area, and only
         * when the camera supports focus areas.
         */
        private void setCenterFocus() {
            DebugLog.debug("DL.Camera1", "setCenterFocus()");
            ArrayList areas = new ArrayList();
            Rect areaRect = new Rect(-250, -250, 250, 250);
            areas.add(new Camera.Area(areaRect, 1));

            try {
                Camera.Parameters parameters = this.camera.getParameters();
                if (parameters.getMaxNumFocusAreas() > 0) {
                    parameters.setFocusAreas(areas);
                    this.camera.setParameters(parameters);
                }
            } catch (Exception e) {
                Log.e("DL.Camera1", "Error in setCenterFocus(): " + e);
            }
        }


        /**
         * Runs on the main thread to request a new layout of the preview view.
         */
        public class RequestLayoutTask implements Runnable {
            private Camera1 camera1;

            public RequestLayoutTask(Camera1 camera1) {
                this.camera1 = camera1;
            }

            public void run() {
                this.camera1.getCameraPreview().requestLayout();
            }
        }

        /**
         * Same lazy creation as getPreview, with a log line.
         */
        public View getCameraPreview() {
            if (this.previewView == null) {
                this.previewView = new CameraPreview(cxt);
            }
            DebugLog.debug("getCameraPreview", "cameraPreview:" + this.previewView.toString());
            return this.previewView;
        }

        /**
         * Stores the resolution and, while a camera is open, uses PreviewSizeHelper to pick a
         * supported size near the request; that size becomes mPreviewSize, the width and height
         * given to the decoder. The picture size is set in its own try, so a camera that rejects
         * it keeps the preview size already applied.
         */
        @Override
        public void setDecoderResolution(Resolution resolution) {
            DebugLog.debug("DL.Camera1", "setDecoderResolution(" + resolution + ")");
            mResolution = resolution;
            if (this.camera != null) {
                try {
                    PreviewSize requested = toPreviewSize(resolution);
                    mPreviewSize = PreviewSizeHelper.findBestPreviewSize(this.camera, requested.width, requested.height);
                    Camera.Parameters p = this.camera.getParameters();
                    DebugLog.debug("DL.Camera1", "p.setPreviewSize(" + mPreviewSize.width + ", " + mPreviewSize.height + ")");
                    p.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
                    this.camera.setParameters(p);

                    try {
                        p.setPictureSize(mPreviewSize.width, mPreviewSize.height);
                        this.camera.setParameters(p);
                    } catch (Exception e) {
                        DebugLog.debug("DL.Camera1", "Could not set picture size to match preview size: " + e);
                    }

                } catch (Exception e) {
                    DebugLog.debug("DL.Camera1", "setDecoderResolution(" + resolution + "):" + e);
                }
            }
        }


        /**
         * Clears focusInProgress so the next autofocus request is not treated as still running.
         */
        public void resetFocusing() {
            this.focusInProgress = false;
        }

        /**
         * Handles each Camera1 frame on the thread where the camera delivers callbacks. Frames
         * from another Camera instance are ignored. While decoding, the frame is queued for saving
         * and, only if canAccessFlag is 1, the flag goes to 0 and the frame is posted to the
         * decode thread; frames arriving while a decode runs are not decoded. Every frame goes to
         * previewBytesCallback.
         */
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (this.camera == camera && data != null && data.length > 0) {
                DebugLog.verbose("DL.Camera1", "onPreviewFrame.onPreviewFrame: startDecoding-" + startDecoding + " isDecoding-" + this.isDecoding);
                frameCount++;
                // 自动聚焦
                if (isAddRate && frameCount > frameRate) {
                    frameCount = 0;
                    mCameraBackgroundHandler.post(new AutoFocusTask(this));
                }
                if (startDecoding) {
                    savePreview(data);
                    try {
                        // Clearing the gate before posting keeps at most one frame in the decode
                        // pipeline.
                        if (canAccessFlag == 1) {
                            canAccessFlag = 0;
                            this.decodeFrame(data);
                        }
                    } catch (Exception e) {
                    }
                } else {
                    DebugLog.verbose("DL.Camera1", "Skipping startDecoding:" + startDecoding);
                }

                if (previewBytesCallback != null) {
                    previewBytesCallback.receivedPerFramePreview(data);
                }
            }
        }

        /**
         * Checks startDecoding again so no task is posted after decoding was switched off; the
         * frame is decoded at the current mPreviewSize.
         */
        public void decodeFrame(byte[] previewFrame) {

            if (startDecoding) {
                mDecodeBackgroundHandler.post(new DecodeTask(previewFrame, mPreviewSize.width, mPreviewSize.height));
            }
        }

        /**
         * Reads the size the camera is actually using, or null with no camera open or when the
         * parameters cannot be read.
         */
        public PreviewSize getPreviewSize() {
            if (this.camera == null) {
                return null;
            }

            try {
                Camera.Size size = this.camera.getParameters().getPreviewSize();
                return new PreviewSize(size.width, size.height);
            } catch (Exception e) {
                return null;
            }
        }
    }


    /**
     * camera2 controller: it opens a CameraDevice through CameraManager, streams preview into the
     * TextureView and a one-image YUV_420_888 ImageReader, and decodes only the luminance plane of
     * each image.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public class Camera2 implements CameraController {

        private TextureView textureView;
        /**
         * Set to null by releaseDeviceSync; openCamera reports success only if it becomes non-null
         * during its wait.
         */
        public CameraDevice cameraDevice;
        public CaptureRequest.Builder captureRequestBuilder;
        public CameraCaptureSession captureSession;

        /**
         * Created fresh by each startPreview and closed in stopPreviewSync under imageReaderLock.
         */
        private ImageReader imageReader;
        private final Object imageReaderLock = new Object();
        private CameraManager cameraManager;
        private CameraCharacteristics cameraCharacteristics;
        private StreamConfigurationMap streamConfigMap;
        /**
         * Y-plane bytes of the last frame copied while the gate was open; decoding and saving use
         * this array.
         */
        private byte[] latestFrame;  //current frame
        /**
         * Awaited by openCamera; replaced before every open because a CountDownLatch cannot be
         * reset.
         */
        public CountDownLatch cameraOpenLatch = new CountDownLatch(1);
        private CameraDevice.StateCallback deviceCallback = new DeviceStateCallback(this);
        private final ImageReader.OnImageAvailableListener imageListener = new ImageAvailableListener(this);

        /**
         * With textureInit true, as used by DecoderLibrary, construction creates the preview view
         * and opens the camera at once.
         */
        public Camera2(boolean textureInit) {
            if (textureInit) {
                this.initTextureView();
            }
        }

        /**
         * Creates the TextureView, hooks the listener that starts and stops preview with the
         * texture, then opens the camera.
         */
        private void initTextureView() {

            this.getPreview();  //init textureview
            textureView.setSurfaceTextureListener(new TextureListener(this));
            this.openCamera();

        }


        /**
         * Creates the TextureView on first use and returns the same view after that.
         */
        @Override
        public View getPreview() {
            if (this.textureView == null) {
                this.textureView = new CameraPreview(cxt);
            }
            return this.textureView;
        }

        public class CameraPreview extends TextureView {

            public CameraPreview(Context context) {
                super(context);
                DebugLog.debug("DL.CameraPreview", "CameraPreview(Context)");
            }

            /**
             * Centre-crops like the Camera1 preview but without swapping width and height for
             * rotation; if BarcodeUtils.adjustPreviewSize returns null, the size measured by super
             * is kept.
             */
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                DebugLog.debug("DL.CameraPreview", "onMeasure()");
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                int viewWidth = this.getMeasuredWidth();
                int viewHeight = this.getMeasuredHeight();
                DebugLog.debug("DL.CameraPreview", "onMeasure(): measured size: " + viewWidth + " x " + viewHeight);
                PreviewSize pickedSize = BarcodeUtils.adjustPreviewSize(toPreviewSize(mResolution), cameraManagerInterface);
                if (pickedSize == null) {
                    return;
                }

                int imageWidth = pickedSize.width;
                int imageHeight = pickedSize.height;
                DebugLog.debug("DL.CameraPreview", "onMeasure(): camera image size: " + imageWidth + " x " + imageHeight);
                int finalHeight;
                int finalWidth;
                if (viewWidth * imageHeight < viewHeight * imageWidth) {
                    finalWidth = viewHeight * imageWidth / imageHeight;
                    finalHeight = viewHeight;
                } else {
                    finalHeight = viewWidth * imageHeight / imageWidth;
                    finalWidth = viewWidth;
                }

                this.setMeasuredDimension(finalWidth, finalHeight);
                DebugLog.debug("DL.CameraPreview", "onMeasure: window final size: " + finalWidth + " x " + finalHeight);
                float translationX = (viewWidth - finalWidth) / 2.0F;
                float translationY = (viewHeight - finalHeight) / 2.0F;
                this.setTranslationX(translationX);
                this.setTranslationY(translationY);
            }

        }


        /**
         * Starts the preview that waited for the on-screen texture, and stops it when the texture goes.
         */
        private class TextureListener implements TextureView.SurfaceTextureListener {
            /**
             * Controller whose preview is stopped when the texture is destroyed.
             */
            private Camera2 camera2;

            TextureListener(Camera2 camera2) {
                this.camera2 = camera2;
            }

            /**
             * Starts the preview that was asked for before the texture existed.
             */
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                DebugLog.debug("DL.CameraPreview", "onSurfaceTextureAvailable()");
                isStartCameraPreview();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            /**
             * Returning true tells TextureView to release the SurfaceTexture itself once preview
             * has stopped.
             */
            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                DebugLog.debug("DL.CameraPreview", "onSurfaceTextureDestroyed()");
                camera2.stopPreview(syncOn);
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        }

        /**
         * Opens the camera (one retry), then with the preview flag or an available texture builds
         * a preview request targeting the texture and an ImageReader at the closest YUV size, and
         * starts a capture session whose callbacks arrive on the camera thread. mPreviewStarted is
         * set before this work and reset if it throws.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void startPreview() {
            DebugLog.debug("DL.Camera2", "startCameraPreview()");
            cameraPreviewOn = true;
            if (!openCamera()) {
                Log.e("DL.Camera2", "startCameraPreview(): could not open camera!");
                if (!this.openCamera()) {
                    return;
                }
            }

            // The preview flag bypasses both the TextureView and its surface; without it both must
            // already exist, or the call only logs and returns.
            if (preview || this.textureView != null) {
                if (preview || this.textureView.getSurfaceTexture() != null) {
                    if (mPreviewStarted) {
                        DebugLog.debug("DL.Camera2", "startCameraPreview(): preview already started!");
                    } else {
                        try {
                            mPreviewStarted = true;
                            DebugLog.debug("DL.Camera2", " CaptureRequestBuilder = this.mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);");
                            this.captureRequestBuilder = this.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                            Surface surface = null;
                            if (!preview && this.textureView != null && this.textureView.getSurfaceTexture() != null) {
                                DebugLog.debug("DL.Camera2", "texture.setDefaultBufferSize(" + toPreviewSize(mResolution).width + ", " + toPreviewSize(mResolution).height + ");");
                                SurfaceTexture texture = this.textureView.getSurfaceTexture();
                                // The texture buffer takes the requested size exactly, while the
                                // ImageReader below uses the closest size the camera offers.
                                texture.setDefaultBufferSize(toPreviewSize(mResolution).width, toPreviewSize(mResolution).height);
                                surface = new Surface(texture);
                                this.captureRequestBuilder.addTarget(surface);
                            }

                            Size[] outputSizes = this.streamConfigMap.getOutputSizes(ImageFormat.YUV_420_888);
                            PreviewSize pickedSize = findPreviewSize(outputSizes, toPreviewSize(mResolution).width, toPreviewSize(mResolution).height);
                            if (pickedSize != null) {
                                mPreviewSize = pickedSize;
                                // maxImages 1 means each image has to be closed before the next
                                // can be acquired; processImage closes every image it takes.
                                this.imageReader = ImageReader.newInstance(pickedSize.width, pickedSize.height, ImageFormat.YUV_420_888, 1);
                                this.imageReader.setOnImageAvailableListener(this.imageListener, mCameraBackgroundHandler);
                                this.captureRequestBuilder.addTarget(this.imageReader.getSurface());
                                DebugLog.debug("DL.Camera2", "imageReaderSize(" + pickedSize.width + ", " + pickedSize.height + ");");
                                DebugLog.debug("DL.Camera2", "startCameraPreview(): Creating capture session");

                                // Without an on-screen surface the session has only the
                                // ImageReader output.
                                if (surface == null) {
                                    this.cameraDevice.createCaptureSession(Arrays.asList(new Surface[]{this.imageReader.getSurface()}), new CaptureSessionCallback(DecoderLibrary.this, this), mCameraBackgroundHandler);
                                } else {
                                    this.cameraDevice.createCaptureSession(Arrays.asList(new Surface[]{surface, this.imageReader.getSurface()}), new CaptureSessionCallback(DecoderLibrary.this, this), mCameraBackgroundHandler);
                                }
                            }
                        } catch (Exception e) {
                            Log.e("DL.Camera2", "Error in startCameraPreview:", e);
                            mPreviewStarted = false;
                        }

                    }
                } else {
                    DebugLog.debug("DL.Camera2", "startCameraPreview(): surface texture not yet created");
                }
            } else {
                Log.e("DL.Camera2", "startCameraPreview(): mCameraPreview is null!");
            }
        }

        /**
         * Waits for any pending release, returns true if a device is already open, and refuses to
         * run on the camera thread, where its wait would block the open callback it is waiting
         * for. It opens mCameraType.getVal() as a string id, checks the CAMERA permission on API
         * 23 and up, and waits up to timeOutWaitingOpen. Any exception, including a missing
         * permission, gives false.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public boolean openCamera() {
            DebugLog.debug("DL.Camera2", "openCamera()");
            if (!DecoderLibrary.this.mConditionVariable.block(DecoderLibrary.this.timeOutWaitingClose)) {
                Log.e("DL.Camera2", "openCamera(): Timeout waiting for camera to close!");
            }

            if (this.cameraDevice != null) {
                return true;
            } else if (Thread.currentThread() == mCameraBackgroundThread) {
                throw new RuntimeException("openCamera() called on background thread!");
            } else {
                this.cameraManager = (CameraManager) cxt.getSystemService(Context.CAMERA_SERVICE);
                if (this.cameraManager == null) {
                    return false;
                } else {
                    try {
                        cameraId = mCameraType.getVal();  //cameraId
                        DebugLog.debug("DL.Camera2", "mCamera = Camera.open(" + cameraId + ")");
                        this.cameraCharacteristics = this.cameraManager.getCameraCharacteristics(cameraId + "");
                        // get returns an Integer that is unboxed here, so a missing value throws
                        // and falls into the catch below.
                        int hardwareLevel = this.cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                        if (hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL) {
                            DebugLog.debug("DL.Camera2", "INFO_SUPPORTED_HARDWARE_LEVEL is FULL");
                        } else if (hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                            DebugLog.debug("DL.Camera2", "INFO_SUPPORTED_HARDWARE_LEVEL is LEGACY");
                        } else if (hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED) {
                            DebugLog.debug("DL.Camera2", "INFO_SUPPORTED_HARDWARE_LEVEL is LIMITED");
                        }
                        this.cameraOpenLatch = new CountDownLatch(1);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (ActivityCompat.checkSelfPermission(cxt, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                throw new SecurityException("Requires CAMERA permission to be granted.");
                            }
                        }

                        this.cameraManager.openCamera(cameraId + "", this.deviceCallback, mCameraBackgroundHandler);
                        this.streamConfigMap = this.cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                        DebugLog.debug("DL.Camera2", "Waiting for camera to open...");
                        this.cameraOpenLatch.await(timeOutWaitingOpen, TimeUnit.MILLISECONDS);
                        return this.cameraDevice != null;
                    } catch (Exception e) {
                        Log.e("DL.Camera2", "Error in openCamera: " + e);
                        return false;
                    }
                }
            }
        }

        @Override
        public void startDecoding() {
            startDecoding = true;
        }

        @Override
        public void stopDecoding() {
            startDecoding = false;
        }

        /**
         * Clears decoding as well as preview. The synchronous path tears down the session and
         * reader at once; the other path posts StopPreviewTask to the camera thread and, only for
         * the model chosen in needsPreviewRestart, also releases the device.
         */
        @Override
        public void stopPreview(boolean synchronous) {
            DebugLog.debug("DL.Camera2", "stopCameraPreview(synchronous " + synchronous + ")");
            cameraPreviewOn = false;
            if (!mPreviewStarted) {
                DebugLog.debug("DL.Camera2", "stopCameraPreview: mPreviewStarted is false, returning");
            } else {
                mPreviewStarted = false;
                this.stopDecoding();
                if (synchronous) {
                    this.stopPreviewSync();
                } else {
                    DebugLog.debug("DL.Camera2", "stopCameraPreview: runInBackground stopCameraPreviewSynchronous");
                    cameraBackgroundHandler(new StopPreviewTask(this));
                    if (this.needsPreviewRestart()) {
                        this.releaseCamera(synchronous);
                    }
                }

            }
        }

        /**
         * True only when Build.MODEL equals one specific model string; every other model gives
         * false.
         */
        private boolean needsPreviewRestart() {
            return Build.MODEL.equals("Nexus 7") ? true : (Build.MODEL.equals("Nexus 5") ? false : false);
        }

        /**
         * Stops repeating requests (aborting in-flight captures first when CaptureAbortSupport
         * allows), closes and drops the session, then closes the ImageReader; a
         * CameraAccessException is logged and the session is still closed.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void stopPreviewSync() {
            DebugLog.debug("DL.Camera2", "stopCameraPreviewSynchronous()");
            mPreviewStarted = false;
            if (this.captureSession != null) {
                try {
                    if (CaptureAbortSupport.shouldAbortCaptures()) {
                        DebugLog.debug("DL.Camera2", "mCaptureSession.abortCaptures()");
                        this.captureSession.abortCaptures();
                    }
                    this.captureSession.stopRepeating();
                } catch (CameraAccessException e) {
                    Log.e("DL.Camera2", "Error in stopCameraPreviewSynchronous():", e);
                }

                this.captureSession.close();
                this.captureSession = null;
            }

            synchronized (this.imageReaderLock) {
                if (this.imageReader != null) {
                    this.imageReader.close();
                    DebugLog.debug("DL.Camera2", "mImageReader.close() finished");
                    this.imageReader = null;
                }
            }

        }


        /**
         * Stops preview first, in the same sync mode, then releases the device unless a release is
         * already pending, which shows as a closed mConditionVariable; the gate is closed until
         * releaseDeviceSync opens it.
         */
        @Override
        public void releaseCamera(boolean synchronous) {
            DebugLog.debug("DL.Camera2", "releaseCamera(synchronous " + synchronous + ")");
            this.stopPreview(synchronous);

            DebugLog.debug("DL.Camera2", "releaseCamera(): mCameraIsStopping.block(1)");
            if (!DecoderLibrary.this.mConditionVariable.block(1L)) {
                Log.i("DL.Camera2", "releaseCamera(): releaseCamera() already pending");
            } else {

                DecoderLibrary.this.mConditionVariable.close();
                if (synchronous) {
                    this.releaseDeviceSync();
                } else {
                    DebugLog.debug("DL.Camera2", "releaseCamera(): runInBackground releaseCameraSynchronous()");
                    cameraBackgroundHandler(new ReleaseDeviceTask(this));
                }

            }
        }

        /**
         * Closes the device if there is one and always opens the gate, so an openCamera waiting on
         * a release can go ahead.
         */
        public synchronized void releaseDeviceSync() {
            DebugLog.debug("DL.Camera2", "releaseCameraSynchronous()");
            if (this.cameraDevice != null) {
                DebugLog.debug("DL.Camera2", "releaseCameraSynchronous(): mCameraDevice.close() starting");
                this.cameraDevice.close();
                DebugLog.debug("DL.Camera2", "releaseCameraSynchronous(): mCameraDevice.close() finished");
                this.cameraDevice = null;
            }

            DebugLog.debug("DL.Camera2", "releaseCameraSynchronous: mCameraIsStopping.open()");
            DecoderLibrary.this.mConditionVariable.open();
        }

        @Override
        public void scheduleAutoFocus() {

        }

        /**
         * Switching type stops decoding and preview, closes the device synchronously, then opens
         * the new id and restores preview and decoding as they were before. The same type returns
         * true at once; a failed open returns false and leaves decoding off.
         */
        @Override
        public boolean setCameraType(CameraType cameraType) {
            if (mCameraType == cameraType) {
                mCameraType = cameraType;
                return true;
            }
            // Saved before stopDecoding clears the field, so decoding can be restarted after the
            // switch.
            boolean startDecoding = DecoderLibrary.this.startDecoding;
            boolean shouldRestartPreview = cameraPreviewOn || DecoderLibrary.this.mPreviewStarted;

            this.stopDecoding();
            this.stopPreview(true);
            this.releaseDeviceSync();

            mCameraType = cameraType;
            if (!this.openCamera()) {
                return false;
            }

            if (shouldRestartPreview) {
                this.startPreview();
            }

            if (startDecoding) {
                this.startDecoding();
            }
            return true;
        }


        /**
         * Changes the torch by resending the repeating request with the new FLASH_MODE; with no
         * builder or session, that is when preview is not running, nothing happens.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void setFlash(boolean val) {
            try {
                if (this.captureRequestBuilder == null || this.captureSession == null) {
                    return;
                }
                this.captureRequestBuilder.set(CaptureRequest.FLASH_MODE, val ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
                this.captureSession.setRepeatingRequest(this.captureRequestBuilder.build(), null, null);
            } catch (CameraAccessException e) {
                e.printStackTrace();
                return;
            }
        }

        /**
         * Only stores the mode; the camera2 path does not apply it.
         */
        @Override
        public void setFocusMode(Focus focus) {
            mFocusMode = focus;
        }

        @Override
        public void setAutoFocusRate(int rate) {

        }

        @Override
        public void setZoom(int zoomValue) {

        }

        @Override
        public void setExposure(int value) {

        }

        /**
         * Maximum digital zoom ratio from the characteristics, or -1 if they cannot be read, for
         * example before any camera was opened.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public float getMaxZoom() {
            try {
                return this.cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            } catch (Exception e) {
                Log.e("DL.Camera2", "Error in setting Camera Zoom: " + e);
                return -1.0F;
            }
        }

        /**
         * Stored only; the next startPreview sizes the texture and ImageReader from it.
         */
        @Override
        public void setDecoderResolution(Resolution resolution) {
            DebugLog.debug("DL.Camera2", "setDecoderResolution(" + resolution + ")");
            mResolution = resolution;
        }

        @Override
        public void setCameraParam(String type, String value) {
        }

        @Override
        public Camera getCamera() {
            return null;
        }

        @Override
        public CaptureRequest.Builder getCaptureRequestBuilder() {
            return this.captureRequestBuilder;
        }

        @Override
        public CameraCaptureSession getCaptureSession() {
            return this.captureSession;
        }

        /**
         * Runs on the camera thread for each ImageReader image. With decoding off, the image is
         * closed and dropped. Otherwise the Y plane is copied into latestFrame only while the gate
         * is open, the image is closed, and if decoding is still on the frame is queued for saving
         * and, with the gate open, posted to the decode thread.
         */
        @TargetApi(Build.VERSION_CODES.KITKAT)
        void processImage(ImageReader imageReader) {
            DebugLog.verbose("DL.Camera2", "cameraV2 onPreviewFrame()");
            Image image;
            try {
                image = imageReader.acquireNextImage();
            } catch (Exception e) {
                Log.e("DL.Camera2", "Could not acquire image: " + e);
                return;
            }

            if (!startDecoding) {
                image.close();
                DebugLog.verbose("DL.Camera2", "onPreviewFrame dropping frame while decoding is disabled");
            } else {
                image.getWidth();
                int height = image.getHeight();
                int rowStride = image.getPlanes()[0].getRowStride();

                if (DecoderLibrary.this.canAccessFlag == 1) {
                    Image.Plane[] plane = image.getPlanes();

                    // Copies only plane 0, the luminance, which is all the decoder gets.
                    byte[] data = new byte[plane[0].getBuffer().remaining()];
                    plane[0].getBuffer().get(data, 0, data.length);
                    this.latestFrame = data;

                    long start = System.currentTimeMillis();
                    long time = System.currentTimeMillis() - start;
                    DebugLog.debug("DL.Camera2", "width:" + rowStride + ",realWidth:" + image.getPlanes()[0].getRowStride() + ",height:" + height + ",previewBytes:" + this.latestFrame.length + ",convert takes:" + time + " ms");
                }

                // Closed before decoding, because the one-image reader can deliver nothing new
                // until it is.
                image.close();
                // Checked again because stopDecoding can run on another thread between the two
                // checks.
                if (!startDecoding) {
                    DebugLog.verbose("DL.Camera2", "onPreviewFrame dropping frame while decoding is disabled");
                } else {
                    savePreview(latestFrame);
                    if (canAccessFlag == 1) {
                        DecoderLibrary.this.canAccessFlag = 0;
                        // the row stride is passed as the frame width
                        mDecodeBackgroundHandler.post(new DecodeTask(latestFrame, rowStride, height));
                    }
                }
            }
        }

        /**
         * Picks the size with the smallest sum of width and height differences; ties keep the
         * earlier entry. For 1208x800 with 1280x720 (72+80 = 152) and 1280x960 (72+160 = 232),
         * 1280x720 wins. Returns null when the camera lists no sizes.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private PreviewSize findPreviewSize(Size[] elements, int imageWidth, int imageHeight) {
            DebugLog.debug("DL.Camera2", "getClosestPreviewSize(" + imageWidth + "," + imageHeight + ")");
            if (elements != null && elements.length != 0) {
                Size closest = elements[0];
                for (int i = 0; i < elements.length; ++i) {
                    Size size = elements[i];
                    DebugLog.debug("DL.Camera2", "Found preview size" + size.getWidth() + " x " + size.getHeight());
                    if (Math.abs(size.getWidth() - imageWidth) + Math.abs(size.getHeight() - imageHeight)
                            < Math.abs(closest.getWidth() - imageWidth) + Math.abs(closest.getHeight() - imageHeight)) {
                        closest = size;
                    }
                }
                return new PreviewSize(closest.getWidth(), closest.getHeight());

            } else {
                return null;
            }
        }


        /**
         * Same formula as Camera1.getCameraOrientation, using SENSOR_ORIENTATION and LENS_FACING
         * from the opened camera's characteristics; returns 0 when no WindowManager is available.
         */
        @Override
        public int getDisplayOrientation() {
            WindowManager windowManager = (WindowManager) cxt.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager == null) {
                return 0;
            } else {
                int rotationDegrees = 0;
                int displayDegrees = 0;
                int rotation = windowManager.getDefaultDisplay().getRotation();
                switch (rotation) {
                    case Surface.ROTATION_0:
                        displayDegrees = 0;
                        break;
                    case Surface.ROTATION_90:
                        displayDegrees = 90;
                        break;
                    case Surface.ROTATION_180:
                        displayDegrees = 180;
                        break;
                    case Surface.ROTATION_270:
                        displayDegrees = 270;
                }

                int cameraRotationDegrees = this.cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                DebugLog.debug("DL.Camera2", "Camera rotation " + cameraRotationDegrees);
                DebugLog.debug("DL.Camera2", "Display rotation " + displayDegrees);
                if (this.cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
                    rotationDegrees = (cameraRotationDegrees + displayDegrees) % 360;
                    rotationDegrees = (360 - rotationDegrees) % 360;
                } else {
                    rotationDegrees = (cameraRotationDegrees - displayDegrees + 360) % 360;
                }

                return rotationDegrees;
            }
        }


        /**
         * Diopters are reciprocal metres: 4 inches is 0.1016 m, about 9.84 diopters.
         */
        float inchesToDiopters(double inches) {
            double meter = inches * 0.0254D;
            return (float) (1.0D / meter);
        }

        /**
         * Inverse of inchesToDiopters: 10 diopters is 0.1 m, about 3.94 inches; 0 diopters gives
         * infinity.
         */
        double diopterToInches(float diopters) {
            double meter = 1.0D / diopters;
            return meter / 0.0254D;
        }

        /**
         * Linear search of the AF modes the camera lists.
         */
        public boolean isAfModeSupported(int afMode) {
            int[] modes = this.cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);

            for (int i = 0; i < modes.length; ++i) {
                if (modes[i] == afMode) {
                    DebugLog.debug("CDL.Camera2", "AF mode " + afMode + " is supported");
                    return true;
                }
            }
            DebugLog.debug("CDL.Camera2", "AF mode " + afMode + " is not supported");
            return false;
        }

        /**
         * Shortest focus distance in diopters from the opened camera's characteristics.
         */
        public float getMinFocusDistance() {
            return this.readMinFocusDistance(this.cameraCharacteristics);
        }

        /**
         * Returns 0 when the value cannot be read, for example when the key is absent and unboxing
         * the null throws.
         */
        private float readMinFocusDistance(CameraCharacteristics cameraCharacteristics) {
            try {
                return cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
            } catch (Exception e) {
                Log.w("DL.Camera2", "LENS_INFO_MINIMUM_FOCUS_DISTANCE not supported");
                return 0.0F;
            }
        }

    }
}
