/*
 * Declares three constants, Linear, Hermite and Quintic, with no behaviour.
 */
package com.garnetor.core.util;

public enum InterpolationType
{
  Linear,  Hermite,  Quintic;
  
  private InterpolationType() {}
}
