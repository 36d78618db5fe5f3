// Stand-in for org.tensorflow.lite.task.audio.classifier.AudioClassifier of the TensorFlow Lite
// audio task library (not served as a JVM library here, and its native runtime does not run on
// this host). It opens the model asset as the real one does, takes 16 kHz mono windows of 15,600
// samples (YAMNet's input) and scores each window by a plain signal rule instead of a network:
// "Music" from how periodic the sound is, "Silence" from how much of it is quiet.
package org.tensorflow.lite.task.audio.classifier;

import android.content.Context;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.tensorflow.lite.support.audio.TensorAudio;
import org.tensorflow.lite.support.label.Category;
import org.tensorflow.lite.task.core.BaseOptions;

public final class AudioClassifier implements Closeable {
  private static final int SAMPLE_RATE = 16_000;
  private static final int WINDOW = 15_600;
  // 15 frames of 65 ms; lags up to 400 samples cover pitches down to 40 Hz.
  private static final int FRAME = 1_040;
  private static final int MAX_LAG = 400;
  // About -40 dBFS: quieter frames count as silence and never as music.
  private static final float SILENCE_RMS = 0.01f;

  private final AudioClassifierOptions options;
  private boolean closed;

  private AudioClassifier(AudioClassifierOptions options) {
    this.options = options;
  }

  /** Fails with an IOException (FileNotFoundException) when the model asset is missing. */
  public static AudioClassifier createFromFileAndOptions(
      Context context, String modelPath, AudioClassifierOptions options) throws IOException {
    try (InputStream model = context.getAssets().open(modelPath)) {
      return new AudioClassifier(options);
    }
  }

  public TensorAudio.TensorAudioFormat getRequiredTensorAudioFormat() {
    return TensorAudio.TensorAudioFormat.builder().setChannels(1).setSampleRate(SAMPLE_RATE).build();
  }

  public long getRequiredInputBufferSize() {
    return WINDOW;
  }

  public TensorAudio createInputTensorAudio() {
    return TensorAudio.create(getRequiredTensorAudioFormat(), WINDOW);
  }

  public List<Classifications> classify(TensorAudio audio) {
    if (closed) throw new IllegalStateException("AudioClassifier has been closed");
    TensorAudio.TensorAudioFormat format = audio.getFormat();
    float[] samples = audio.getTensorBuffer().getFloatArray();
    if (format.getSampleRate() != SAMPLE_RATE || format.getChannels() != 1 || samples.length != WINDOW) {
      throw new IllegalArgumentException("Input audio must be 16 kHz mono with 15600 samples");
    }
    float music = 0f;
    int silent = 0;
    for (int start = 0; start < WINDOW; start += FRAME) {
      float periodicity = periodicity(samples, start);
      if (periodicity < 0f) silent++;
      else music += periodicity * periodicity;
    }
    int frames = WINDOW / FRAME;
    List<Category> categories = new ArrayList<>();
    add(categories, "Music", music / frames);
    add(categories, "Silence", (float) silent / frames);
    Collections.sort(categories, (a, b) -> Float.compare(b.getScore(), a.getScore()));
    if (options.maxResults > 0 && categories.size() > options.maxResults) {
      categories = categories.subList(0, options.maxResults);
    }
    return Collections.singletonList(new AutoValue_Classifications(categories, 0, "scores"));
  }

  private void add(List<Category> categories, String label, float score) {
    if (score >= options.scoreThreshold) categories.add(new Category(label, score));
  }

  /**
   * Highest normalised autocorrelation of the frame past its first zero crossing (1 for a steady
   * tone, near 0 for noise); -1 for a quiet frame. Lags that never cross zero (rumble) give 0.
   */
  private static float periodicity(float[] x, int start) {
    double energy = 0;
    for (int i = start; i < start + FRAME; i++) energy += x[i] * x[i];
    if (Math.sqrt(energy / FRAME) < SILENCE_RMS) return -1f;
    double best = 0;
    boolean crossed = false;
    for (int lag = 1; lag <= MAX_LAG; lag++) {
      double cross = 0, head = 0, tail = 0;
      for (int i = start; i < start + FRAME - lag; i++) {
        cross += x[i] * x[i + lag];
        head += x[i] * x[i];
        tail += x[i + lag] * x[i + lag];
      }
      double r = cross / Math.sqrt(head * tail + 1e-12);
      if (!crossed) crossed = r <= 0;
      else best = Math.max(best, r);
    }
    return (float) best;
  }

  @Override
  public void close() {
    closed = true;
  }

  public static final class AudioClassifierOptions {
    private final float scoreThreshold;
    private final int maxResults;

    private AudioClassifierOptions(Builder builder) {
      scoreThreshold = builder.scoreThreshold;
      maxResults = builder.maxResults;
    }

    public static Builder builder() {
      return new Builder();
    }

    public static final class Builder {
      private float scoreThreshold;
      private int maxResults = -1;

      /** Accepted for the real API; the rule runs on the caller's thread with no delegate. */
      public Builder setBaseOptions(BaseOptions baseOptions) {
        return this;
      }

      public Builder setScoreThreshold(float scoreThreshold) {
        this.scoreThreshold = scoreThreshold;
        return this;
      }

      public Builder setMaxResults(int maxResults) {
        this.maxResults = maxResults;
        return this;
      }

      public AudioClassifierOptions build() {
        return new AudioClassifierOptions(this);
      }
    }
  }
}
