// Stand-in for com.pedro.common.VideoCodec of the streaming library (not served by any registry
// here): the video codec a recorder is told about.
package com.pedro.common;

public enum VideoCodec {
  H264
}
