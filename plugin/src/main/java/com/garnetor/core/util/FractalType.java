/*
 * Declares three constants, FBM, Billow and RigidMulti, with no behaviour.
 */
package com.garnetor.core.util;

public enum FractalType
{
  FBM,  Billow,  RigidMulti;
  
  private FractalType() {}
}
