/*
 * Declares three constants, TOP, BOTTOM and FULL, carrying no fields or behaviour.
 */
package com.garnetor.core.brush2;

enum CapMode
{
  TOP,  BOTTOM,  FULL;
  
  private CapMode() {}
}
