/*
 * Immutable row and column pair, made through of and compared by value, so it can serve as a map
 * key or set element.
 */
package com.garnetor.core.gui.menu.api;

public final class SlotPosition {
  private final int row;
  private final int column;

  private SlotPosition(int row, int column) {
    this.row = row;
    this.column = column;
  }

  public static SlotPosition of(int row, int column) {
    return new SlotPosition(row, column);
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    SlotPosition that = (SlotPosition) o;
    return row == that.row && column == that.column;
  }

  @Override
  public final int hashCode() {
    // (1, 2) hashes to 33, as does (0, 33); equals still tells them apart.
    return 31 * row + column;
  }

  public final int getRow() {
    return this.row;
  }

  public final int getColumn() {
    return this.column;
  }
}
