/*
 * Slices a flat item array into pages of pageSize items (5 unless changed) and tracks the current
 * page, counting from 0; the setters return this for chaining.
 */
package com.garnetor.core.gui.menu.api;

import com.garnetor.core.gui.menu.ClickableItem;

import java.util.Arrays;

public final class PaginationImpl implements Pagination {
  private int page;
  private ClickableItem[] items = new ClickableItem[0];
  private int pageSize = 5;

  @Override
  public final ClickableItem[] getPageItems() {
    // Page 1 of 7 items at page size 5 copies indices 5 to 10; copyOfRange pads past the end with
    // null, so that page holds 2 items then 3 nulls.
    return Arrays.copyOfRange(this.items, this.page * this.pageSize, (this.page + 1) * this.pageSize);
  }

  @Override
  public final int getPageCount() {
    // 7 items at size 5 gives ceil(1.4) = 2 pages; no items gives 0.
    return (int) Math.ceil((double) this.items.length / this.pageSize);
  }

  @Override
  public final PaginationImpl setPage(int page) {
    this.page = page;
    return this;
  }

  @Override
  public final boolean isFirstPage() {
    return this.page == 0;
  }

  @Override
  public final boolean isLastPage() {
    final int pageCount = (int) Math.ceil((double) this.items.length / this.pageSize);
    // With no items pageCount is 0, so page 0 counts as last and nextPage stays put.
    return this.page >= pageCount - 1;
  }

  @Override
  public final PaginationImpl previousPage() {
    if (!this.isFirstPage()) {
      this.page--;
    }
    return this;
  }

  @Override
  public final PaginationImpl nextPage() {
    if (!this.isLastPage()) {
      this.page++;
    }
    return this;
  }

  @Override
  public final PaginationImpl setItems(ClickableItem... items) {
    this.items = items;
    return this;
  }

  @Override
  public final PaginationImpl setPageSize(int pageSize) {
    // Pages hold the requested number of items.
    this.pageSize = pageSize;
    return this;
  }
}
