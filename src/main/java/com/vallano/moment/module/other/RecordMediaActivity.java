/*
 * Captures a photo or a video with a JCameraView and returns the saved file to the caller.
 * initViews builds the camera inside the cameraContainer layout. initData registers for EventBus,
 * so a CameraEvent tears the camera down and rebuilds it. Pause and resume are forwarded to the
 * view, and onDestroy unregisters. A success sets RESULT_OK with "path" and "type" (1 for a JPEG
 * photo, 2 for a video), then finishes.
 */
package com.vallano.moment.module.other;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.FrameLayout;

import com.vallano.moment.R;
import com.vallano.moment.core.BaseEmptyActivity;
import com.vallano.moment.core.SuperActivity;
import com.cjt2325.cameralibrary.JCameraView;

import app.res.ResourceIds;

import java.io.File;
import java.io.FileOutputStream;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import com.cjt2325.cameralibrary.listener.JCameraListener;
import app.event.CameraEvent;

public final class RecordMediaActivity extends BaseEmptyActivity {
    /**
     * The current camera view. Each initCamera call replaces it. The capture listener reads it
     * through getCamera to reset the view after a failure.
     */
    public JCameraView camera;

    /**
     * Each call creates a fresh view and adds it to the container. Callers rebuilding the camera
     * must clear the container first, as cameraEvent does.
     */
    public final void initCamera() {
        JCameraView jCameraView = new JCameraView(this);
        this.camera = jCameraView;
        if (jCameraView != null) {
            jCameraView.setRes(15000);
        }
        ((FrameLayout) findViewById(ResourceIds.cameraContainer)).addView(this.camera);
        // Videos are saved in the root of the app-specific external files directory.
        // getExternalFilesDir returns null when that storage is unavailable, and the null path is
        // then passed on.
        File externalFilesDir = getExternalFilesDir("");
        String absolutePath = externalFilesDir == null ? null : externalFilesDir.getAbsolutePath();
        JCameraView jCameraView2 = this.camera;
        if (jCameraView2 != null) {
            jCameraView2.setSaveVideoPath(absolutePath);
        }
        JCameraView jCameraView3 = this.camera;
        if (jCameraView3 != null) {
            jCameraView3.setMediaQuality(2000000);
        }
        JCameraView jCameraView4 = this.camera;
        if (jCameraView4 != null) {
            jCameraView4.setFeatures(259);
        }
        JCameraView jCameraView5 = this.camera;
        if (jCameraView5 != null) {
            jCameraView5.setJCameraLisenter(new JCameraListener() {
                @Override
                public void captureSuccess(Bitmap bitmap) {
                    try {
                        // Photos go to ".cache/image" under the same directory, which is created
                        // on first use. Each file is named by the current milliseconds plus
                        // ".jpg".
                        File file = new File(RecordMediaActivity.this.getExternalFilesDir(""), ".cache/image");
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        File file2 = new File(file, System.currentTimeMillis() + ".jpg");
                        FileOutputStream fileOutputStream = new FileOutputStream(file2);
                        if (bitmap != null) {
                            // JPEG quality 100 is the maximum. A null bitmap still leaves an empty
                            // file, and that file's path is returned.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                        }
                        fileOutputStream.close();
                        // -1 is Activity.RESULT_OK, and type 1 tells the caller the file is a
                        // photo.
                        RecordMediaActivity.this.setResult(-1, new Intent().putExtra("path", file2.getAbsolutePath()).putExtra("type", 1));
                        RecordMediaActivity.this.finish();
                    } catch (Exception unused) {
                        // On any save error the screen stays open. A toast is shown and the camera
                        // is reset, so the user can capture again.
                        RecordMediaActivity.this.showToast("保存失败");
                        JCameraView camera = RecordMediaActivity.getCamera(RecordMediaActivity.this);
                        if (camera != null) {
                            camera.resetState();
                        }
                    }
                }

                @Override
                public void recordSuccess(String url, Bitmap bitmap) {
                    // If reading the size throws, the error is swallowed and execution falls
                    // through to accept the recording.
                    try {
                        // Recordings under 100 KB are treated as too short and discarded.
                        if (new File(url).length() < 102400L) {
                            RecordMediaActivity.this.showToast("录制时间过短");
                            JCameraView camera = RecordMediaActivity.getCamera(RecordMediaActivity.this);
                            if (camera == null) {
                                return;
                            }
                            camera.resetState();
                            return;
                        }
                    } catch (Exception unused) {
                    }
                    // Type 2 marks a video. The path is the file the camera view recorded into.
                    RecordMediaActivity.this.setResult(-1, new Intent().putExtra("path", url).putExtra("type", 2));
                    RecordMediaActivity.this.finish();
                }
            });
        }
        JCameraView jCameraView6 = this.camera;
        if (jCameraView6 != null) {
            jCameraView6.setErrorLisenter(new RecordMediaActivity$ErrorListener());
        }
        JCameraView jCameraView7 = this.camera;
        if (jCameraView7 != null) {
            // The left and right buttons both only finish the activity. No result is set, so the
            // caller gets RESULT_CANCELED.
            jCameraView7.setLeftClickListener(() -> RecordMediaActivity.onLeftClick(RecordMediaActivity.this));
        }
        JCameraView jCameraView8 = this.camera;
        if (jCameraView8 == null) {
            return;
        }
        jCameraView8.setRightClickListener(() -> RecordMediaActivity.onRightClick(RecordMediaActivity.this));
    }

    public static final void onLeftClick(RecordMediaActivity activity) {
        activity.finish();
    }

    public static final void onRightClick(RecordMediaActivity activity) {
        activity.finish();
    }

    /**
     * On the main thread, all container views are removed before rebuilding, so the old camera
     * view is not left stacked under the new one. Failures are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void cameraEvent(CameraEvent event) {
        try {
            ((FrameLayout) findViewById(ResourceIds.cameraContainer)).removeAllViews();
            initCamera();
        } catch (Exception unused) {
        }
    }

    public static final JCameraView getCamera(RecordMediaActivity activity) {
        return activity.camera;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_record_media;
    }

    @Override
    public void initData() {
        // Registration here is paired with unregister in onDestroy. The pair lets cameraEvent
        // receive CameraEvent posts only while this activity exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public void initListeners() {
    }

    @Override
    public void initViews() {
        // The camera is built here, and rebuilt later only by cameraEvent.
        initCamera();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pause and resume are passed to the camera view. The null check covers the case where the
        // view has not been built.
        JCameraView jCameraView = this.camera;
        if (jCameraView != null) {
            jCameraView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        JCameraView jCameraView = this.camera;
        if (jCameraView != null) {
            jCameraView.onResume();
        }
    }
}
