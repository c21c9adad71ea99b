/*
 * Declares eight constants with no fields or behaviour of their own.
 */
package com.garnetor.core.util;

public enum CellularReturnType
{
  CellValue,  NoiseLookup,  Distance,  Distance2,  Distance2Add,  Distance2Sub,  Distance2Mul, Distance2Div;  
  private CellularReturnType() {}
}
