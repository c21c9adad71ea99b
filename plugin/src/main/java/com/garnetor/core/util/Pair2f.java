/*
 * Package-private holder of two final floats, x and y, set by the constructor.
 */
package com.garnetor.core.util;

final class Pair2f
{
  public final float x;
  public final float y;
  
  public Pair2f(float a, float b)
  {
    this.x = a; this.y = b;
  }
}
