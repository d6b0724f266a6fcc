package tee3.webrtc;

/**
 * Each retain() must be balanced by exactly one release().
 */
public interface RefCounted {
  /** Increases ref count by one. */
  void retain();

  /**
   * Decreases ref count by one.  When the ref count reaches zero, resources related to the object
   * will be freed.
   */
  void release();
}
