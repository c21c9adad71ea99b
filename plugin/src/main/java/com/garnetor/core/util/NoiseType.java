/*
 * Declares ten constants with no fields or behaviour of their own.
 */
package com.garnetor.core.util;

public enum NoiseType
{
  Value,  ValueFractal,  Perlin,  PerlinFractal,  Simplex,  SimplexFractal,  Cellular,  WhiteNoise,  Cubic,  CubicFractal;
  
  private NoiseType() {}
}
