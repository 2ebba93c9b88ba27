// Stand-in for the VisualizerView of the app's ijkplayer fork: draws the waveform of an audio session through android.media.audiofx.Visualizer.
package tv.danmaku.ijk.media.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.view.View;

public class VisualizerView extends View {

    private final Paint mPaint = new Paint();
    private Visualizer mVisualizer;
    private byte[] mBytes;

    public VisualizerView(Context context) {
        super(context);
        mPaint.setStrokeWidth(2f);
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.WHITE);
    }

    /**
     * Starts drawing the waveform of the given audio session.
     */
    public void config(int audioSessionId) {
        release();
        mVisualizer = new Visualizer(audioSessionId);
        mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
                mBytes = waveform;
                postInvalidate();
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, false);
        mVisualizer.setEnabled(true);
    }

    public void setVisualizeColor(int color) {
        mPaint.setColor(color);
    }

    public void release() {
        if (mVisualizer != null) {
            mVisualizer.setEnabled(false);
            mVisualizer.release();
            mVisualizer = null;
        }
        mBytes = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBytes == null || mBytes.length < 2) {
            return;
        }
        float w = getWidth();
        float h = getHeight();
        for (int i = 0; i < mBytes.length - 1; i++) {
            float x1 = w * i / (mBytes.length - 1);
            float x2 = w * (i + 1) / (mBytes.length - 1);
            float y1 = h / 2 + ((byte) (mBytes[i] + 128)) * (h / 2) / 128;
            float y2 = h / 2 + ((byte) (mBytes[i + 1] + 128)) * (h / 2) / 128;
            canvas.drawLine(x1, y1, x2, y2, mPaint);
        }
    }
}
