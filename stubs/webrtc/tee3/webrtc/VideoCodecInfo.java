/*
 * Stand-in for the missing tee3.webrtc.VideoCodecInfo: a codec name with its SDP parameters.
 * Equal name and parameters make equal infos, which the default factories rely on to drop
 * duplicates.
 */
package tee3.webrtc;

import java.util.Map;

public class VideoCodecInfo {
  public final String name;
  public final Map<String, String> params;

  public VideoCodecInfo(String name, Map<String, String> params) {
    this.name = name;
    this.params = params;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof VideoCodecInfo)) {
      return false;
    }
    VideoCodecInfo other = (VideoCodecInfo) obj;
    return name.equals(other.name) && params.equals(other.params);
  }

  @Override
  public int hashCode() {
    return 31 * name.hashCode() + params.hashCode();
  }

  @Override
  public String toString() {
    return name + params;
  }
}
