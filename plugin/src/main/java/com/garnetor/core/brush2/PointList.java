/*
 * Holds an ordered list of Vector3 points and refuses a point equal to the last one; each change
 * reports success as a boolean.
 */
package com.garnetor.core.brush2;

import com.sk89q.worldedit.math.Vector3;

import java.util.ArrayList;
import java.util.List;

public final class PointList
{
  private final List points;
  
  public PointList()
  {
    this.points = new ArrayList();
  }
  
  /**
   * Keeps the given list itself rather than a copy, so the caller and getPoints see the same list.
   */
  public PointList(List _pts) {
    this.points = _pts;
  }
  
  public final List getPoints() {
    return this.points;
  }
  
  public final boolean addPoint(Vector3 newpt) {
    // a point equal to the last one is not added again
    if (size() != 0 && newpt.equals(this.points.get(this.points.size() - 1))) {
      return false;
    }
    this.points.add(newpt);
    return true;
  }
  
  public final boolean removeLast() {
    if (this.points.size() == 0) {
      return false;
    }
    this.points.remove(this.points.size() - 1);
    return true;
  }
  
  /**
   * Positions count from one: with three points, removeAt(3) drops the last and removeAt(4)
   * returns false.
   */
  public final boolean removeAt(int index) {
    if (this.points.size() < index) {
      return false;
    }
    this.points.remove(index - 1);
    return true;
  }
  
  public final int size() {
    return this.points.size();
  }
}
