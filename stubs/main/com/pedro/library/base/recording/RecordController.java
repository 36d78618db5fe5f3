// Stand-in for com.pedro.library.base.recording.RecordController of the streaming library (not
// served by any registry here): the contract a recorder fed by the stream's encoders fulfils.
package com.pedro.library.base.recording;

import android.media.MediaCodec;
import android.media.MediaFormat;
import com.pedro.common.AudioCodec;
import com.pedro.common.VideoCodec;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;

public interface RecordController {

  enum Status { STARTED, STOPPED, RECORDING }

  enum RecordTracks { ALL, AUDIO }

  interface Listener {
    void onStatusChange(Status status);

    void onError(Exception e);
  }

  interface RequestKeyFrame {
    void onRequestKeyFrame();
  }

  void startRecord(String path, Listener listener, RecordTracks tracks);

  void startRecord(FileDescriptor fd, Listener listener, RecordTracks tracks) throws IOException;

  void stopRecord();

  void pauseRecord();

  void resumeRecord();

  void recordVideo(ByteBuffer buffer, MediaCodec.BufferInfo info);

  void recordAudio(ByteBuffer buffer, MediaCodec.BufferInfo info);

  void setVideoFormat(MediaFormat videoFormat);

  void setAudioFormat(MediaFormat audioFormat);

  void resetFormats();

  boolean isRunning();

  boolean isRecording();

  Status getStatus();

  void setVideoCodec(VideoCodec videoCodec);

  void setAudioCodec(AudioCodec audioCodec);

  VideoCodec getVideoCodec();

  AudioCodec getAudioCodec();

  void updateInfo(VideoCodec videoCodec, AudioCodec audioCodec);

  void setRequestKeyFrame(RequestKeyFrame requestKeyFrame);
}
