/*
 * Value object carrying one classification head's result: its categories, head index and head
 * name. The constructor rejects a null list or name, so equals, hashCode and toString can use both
 * fields without null checks.
 */
package org.tensorflow.lite.task.audio.classifier;

import java.util.List;

import org.tensorflow.lite.support.label.Category;

final class AutoValue_Classifications extends Classifications {

  private final List<Category> categories;

  private final int headIndex;

  private final String headName;

  AutoValue_Classifications(
      List<Category> categories,
      int headIndex,
      String headName) {
    // Only the two reference fields are checked; headIndex accepts any int, including negatives.
    if (categories == null) {
      throw new NullPointerException("Null categories");
    }
    this.categories = categories;
    this.headIndex = headIndex;
    if (headName == null) {
      throw new NullPointerException("Null headName");
    }
    this.headName = headName;
  }

  @Override
  public List<Category> getCategories() {
    return categories;
  }

  @Override
  public int getHeadIndex() {
    return headIndex;
  }

  @Override
  public String getHeadName() {
    return headName;
  }

  @Override
  public String toString() {
    return "Classifications{"
        + "categories=" + categories + ", "
        + "headIndex=" + headIndex + ", "
        + "headName=" + headName
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Matches any Classifications, not only this class, reading the other side through its
    // getters.
    if (o instanceof Classifications) {
      Classifications that = (Classifications) o;
      return (this.categories.equals(that.getCategories()))
           && (this.headIndex == that.getHeadIndex())
           && (this.headName.equals(that.getHeadName()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int hash = 1;
    // Each field is folded in by multiplying by 1000003 and XORing, with int overflow wrapping
    // silently, so field order affects the hash.
    hash *= 1000003;
    hash ^= categories.hashCode();
    hash *= 1000003;
    hash ^= headIndex;
    hash *= 1000003;
    hash ^= headName.hashCode();
    return hash;
  }

}
