package com.yzq.zxinglibrary.android;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.yzq.zxinglibrary.bean.ZxingConfig;

/**
 * Stand-in for the zxing scanner library's capture screen (not served by a reachable registry).
 * The camera is a device, so the scanned text is supplied here by the host (typed or set into the
 * text field) and confirmed; the activity returns it with RESULT_OK under "codedContent", as the
 * library does. Back returns RESULT_CANCELED.
 */
public class CaptureActivity extends Activity {
    private static final String CODED_CONTENT = "codedContent";

    private ZxingConfig config;
    private EditText codeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = (ZxingConfig) getIntent().getSerializableExtra("zxingConfig");
        if (config == null) {
            config = new ZxingConfig();
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        codeView = new EditText(this);
        Button done = new Button(this);
        done.setText(android.R.string.ok);
        done.setOnClickListener(v -> onCodeScanned(codeView.getText().toString()));
        layout.addView(codeView);
        layout.addView(done);
        setContentView(layout);
    }

    private void onCodeScanned(String content) {
        if (TextUtils.isEmpty(content)) {
            return;
        }
        if (config.isPlayBeep()) {
            ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
            new Handler().postDelayed(tone::release, 200);
        }
        setResult(RESULT_OK, new Intent().putExtra(CODED_CONTENT, content));
        finish();
    }
}
