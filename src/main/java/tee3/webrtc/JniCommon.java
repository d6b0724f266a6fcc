package tee3.webrtc;

import java.nio.ByteBuffer;

/** Native helpers for reference counting and direct byte buffers. */
public class JniCommon {
  /** Increases ref count by one. */
  public static native void nativeAddRef(long nativeRef);

  /** Decreases ref count by one. */
  public static native void nativeReleaseRef(long nativeRef);

  /** Allocate native buffer. */
  public static native ByteBuffer nativeAllocateByteBuffer(int size);

  /**
   * Counterpart of nativeAllocateByteBuffer; the buffer must not be used after this call.
   */
  public static native void nativeFreeByteBuffer(ByteBuffer buffer);
}
