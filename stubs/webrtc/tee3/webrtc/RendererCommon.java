/*
 * Stand-in for the missing tee3.webrtc.RendererCommon: the conversion of a texture transform into
 * an android.graphics.Matrix.
 */
package tee3.webrtc;

import android.graphics.Matrix;

public class RendererCommon {
  private RendererCommon() {
  }

  /**
   * Turns a column-major 4x4 matrix acting on (x, y, z, w) into the 3x3 matrix acting on
   * (x, y, w), by dropping the z row and column.
   */
  public static Matrix convertMatrixToAndroidGraphicsMatrix(float[] matrix4x4) {
    float[] values = {
        matrix4x4[0], matrix4x4[4], matrix4x4[12],
        matrix4x4[1], matrix4x4[5], matrix4x4[13],
        matrix4x4[3], matrix4x4[7], matrix4x4[15],
    };
    Matrix matrix = new Matrix();
    matrix.setValues(values);
    return matrix;
  }
}
