// Stand-in for Tencent X5/TBS (see QbSdk): the served TbsReaderView refuses to run here and its
// document renderers are part of the X5 core, which is never installed. This reader opens plain
// text files (shown in a scrolling text view); preOpen answers false for any other type, so the
// caller shows its own "cannot open" state.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class TbsReaderView extends FrameLayout {
    private final TextView textView;

    public interface ReaderCallback {
        void onCallBackAction(Integer actionType, Object args, Object result);
    }

    public TbsReaderView(Context context, ReaderCallback callback) {
        super(context);
        ScrollView scroll = new ScrollView(context);
        textView = new TextView(context);
        scroll.addView(textView);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Whether a file with this suffix (without the dot) can be opened. */
    public boolean preOpen(String fileExt, boolean isTemp) {
        return fileExt != null && fileExt.equalsIgnoreCase("txt");
    }

    /** Opens the file at "filePath"; "tempPath" is a working folder the real reader needs. */
    public void openFile(Bundle params) {
        String path = params.getString("filePath");
        try {
            textView.setText(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            textView.setText(null);
        }
    }

    public void onStop() {
        textView.setText(null);
    }
}
