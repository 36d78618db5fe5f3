// Stand-in for com.pedro.common.AudioCodec of the streaming library (not served by any registry
// here): the audio codec a recorder is told about.
package com.pedro.common;

public enum AudioCodec {
  AAC
}
