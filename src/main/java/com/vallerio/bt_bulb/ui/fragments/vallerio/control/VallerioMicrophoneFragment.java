/*
 * startListening opens a 44100 Hz mono 16-bit AudioRecord and starts a background thread that
 * reads buffers. The thread turns each buffer into an RMS level and posts it to the UI thread,
 * where draw repaints a shared bitmap through BarVisualizer for the ImageView. The recorder field
 * also serves as the running flag, checked by startListening, draw and stopListening. Without the
 * RECORD_AUDIO grant, startListening asks for it and onRequestPermissionsResult calls it again.
 * onStop always stops recording.
 */
package com.vallerio.bt_bulb.ui.fragments.vallerio.control;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.vallerio.bt_bulb.R;
import com.vallerio.bt_bulb.device.audio.visualizer.BarVisualizer;
import com.vallerio.bt_bulb.ui.fragments.BaseScreenFragment;

/**
 * Listens to the microphone and draws each buffer's level as bars.
 */
public class VallerioMicrophoneFragment extends BaseScreenFragment {
    private static final int RATE = 44100;
    private static final int STRIDE = 64;

    private final BarVisualizer visualizer = new BarVisualizer(STRIDE);
    /**
     * 4096 × 256 pixels at 4 bytes each is about 4 MB, allocated once with the fragment and
     * redrawn in place.
     */
    private final Bitmap bitmap = Bitmap.createBitmap(4 * 1024, 256, Bitmap.Config.ARGB_8888);
    private final Canvas canvas = new Canvas(bitmap);
    private ImageView levelView;
    private AudioRecord recorder;
    private Thread reader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_microphone_vallerio, container, false);
        levelView = v.findViewById(R.id.image_level);
        levelView.setImageBitmap(bitmap);
        return v;
    }

    public void startListening() {
        // A recorder that is already set means recording is on, so repeated calls do nothing.
        if (recorder != null) return;
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // The fragment's own requestPermissions sends the answer to this fragment's
            // onRequestPermissionsResult, not the activity's.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            return;
        }
        int size = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        record.startRecording();
        recorder = record;
        reader = new Thread(() -> {
            // getMinBufferSize is in bytes and each 16-bit sample takes two, hence size / 2
            // shorts. The thread uses the local record, not the field, so clearing the field does
            // not take it away.
            short[] buffer = new short[size / 2];
            while (!Thread.currentThread().isInterrupted()) {
                int n = record.read(buffer, 0, buffer.length);
                double sum = 0;
                // The squares are int products; even -32768 squared is 2^30, which fits. A buffer
                // whose samples are all 16384 gives an RMS of 16384 and a level of about 0.5.
                for (int i = 0; i < n; i++) sum += buffer[i] * buffer[i];
                float level = n > 0 ? (float) Math.sqrt(sum / n) / Short.MAX_VALUE : 0;
                // Views may only be touched on the UI thread, so the level is posted to it.
                levelView.post(() -> draw(level));
                try {
                    // The pause caps updates at about 20 a second. An interrupt during the pause
                    // ends the thread, because the exception clears the flag the loop checks.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "microphone");
        reader.start();
    }

    private void draw(float level) {
        // A level posted just before stopListening arrives after the field is null and is dropped.
        if (recorder == null) return;
        bitmap.eraseColor(Color.BLACK);
        visualizer.renderLevel(canvas, level, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
        levelView.invalidate();
    }

    public void stopListening() {
        if (recorder == null) return;
        // The interrupt comes first so the loop ends; the field is cleared last so startListening
        // can start again.
        reader.interrupt();
        recorder.stop();
        recorder.release();
        recorder = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) startListening();
    }

    @Override
    public void onStop() {
        stopListening();
        super.onStop();
    }
}
