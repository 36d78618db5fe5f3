// Stand-in for org.tensorflow.lite.task.audio.classifier.Classifications of the TensorFlow Lite
// audio task library (not served as a JVM library here): one classification head's result.
// The committed AutoValue_Classifications implements it.
package org.tensorflow.lite.task.audio.classifier;

import java.util.List;
import org.tensorflow.lite.support.label.Category;

public abstract class Classifications {
  public abstract List<Category> getCategories();

  public abstract int getHeadIndex();

  public abstract String getHeadName();
}
