/*
 * Declares three constants, Euclidean, Manhattan and Natural, with no behaviour.
 */
package com.garnetor.core.util;

public enum DistanceFunction
{
  Euclidean,  Manhattan,  Natural;
  
  private DistanceFunction() {}
}
