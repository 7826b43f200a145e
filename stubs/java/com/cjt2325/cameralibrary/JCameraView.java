// Stand-in for CameraLibrary (com.cjt2325.cameralibrary), which the registry does not serve and
// whose camera does not exist here. A plain view with a back button and a shutter button. The
// shutter hands back the file a test put in nextResult: an image is decoded and passed to
// captureSuccess; a video is copied into the save path, as a recording would be, and passed to
// recordSuccess. With no file, or a type the features do not allow, the error listener is told.
package com.cjt2325.cameralibrary;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.cjt2325.cameralibrary.listener.ClickListener;
import com.cjt2325.cameralibrary.listener.ErrorListener;
import com.cjt2325.cameralibrary.listener.JCameraListener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class JCameraView extends FrameLayout {
    public static final int BUTTON_STATE_ONLY_CAPTURE = 0x101;
    public static final int BUTTON_STATE_ONLY_RECORDER = 0x102;
    public static final int BUTTON_STATE_BOTH = 0x103;

    /** Test hook: the photo or video file the next shutter press hands back. */
    public static volatile String nextResult;

    private int res;
    private String saveVideoPath;
    private int mediaQuality;
    private int features = BUTTON_STATE_BOTH;
    private JCameraListener cameraListener;
    private ErrorListener errorListener;
    private ClickListener leftClickListener;
    private ClickListener rightClickListener;

    public JCameraView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER);
        Button back = new Button(context);
        back.setText("返回");
        back.setOnClickListener(v -> {
            if (leftClickListener != null) {
                leftClickListener.onClick();
            }
        });
        Button shutter = new Button(context);
        shutter.setText("拍摄");
        shutter.setOnClickListener(v -> shoot());
        bar.addView(back);
        bar.addView(shutter);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /** Kept as given (the app passes 15000). */
    public void setRes(int res) {
        this.res = res;
    }

    public void setSaveVideoPath(String path) {
        this.saveVideoPath = path;
    }

    public void setMediaQuality(int quality) {
        this.mediaQuality = quality;
    }

    /** One of the BUTTON_STATE_* values. */
    public void setFeatures(int features) {
        this.features = features;
    }

    public void setJCameraLisenter(JCameraListener listener) {
        this.cameraListener = listener;
    }

    public void setErrorLisenter(ErrorListener listener) {
        this.errorListener = listener;
    }

    public void setLeftClickListener(ClickListener listener) {
        this.leftClickListener = listener;
    }

    public void setRightClickListener(ClickListener listener) {
        this.rightClickListener = listener;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    /** Back to the ready state after a discarded shot; the shutter is always ready here. */
    public void resetState() {
    }

    /** What the shutter button does. */
    public void shoot() {
        String path = nextResult;
        nextResult = null;
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile() || cameraListener == null) {
            if (errorListener != null) {
                errorListener.onError();
            }
            return;
        }
        String name = file.getName().toLowerCase();
        boolean video = name.endsWith(".mp4") || name.endsWith(".3gp") || name.endsWith(".webm");
        if (video && features != BUTTON_STATE_ONLY_CAPTURE) {
            try {
                File dir = saveVideoPath != null ? new File(saveVideoPath) : file.getParentFile();
                dir.mkdirs();
                File out = new File(dir, "video_" + System.currentTimeMillis() + name.substring(name.lastIndexOf('.')));
                Files.copy(file.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                cameraListener.recordSuccess(out.getAbsolutePath(), null);
            } catch (IOException e) {
                if (errorListener != null) {
                    errorListener.onError();
                }
            }
        } else if (!video && features != BUTTON_STATE_ONLY_RECORDER) {
            cameraListener.captureSuccess(BitmapFactory.decodeFile(file.getAbsolutePath()));
        } else if (errorListener != null) {
            errorListener.onError();
        }
    }
}
