package com.garnetor.core.gui.menu.api;

import com.garnetor.core.gui.menu.ClickableItem;

/**
 * Splits a flat array of items into fixed-size pages and tracks which page is current. The setters
 * return PaginationImpl so calls can be chained. In PaginationImpl pages count from 0, and setPage
 * does not clamp the page; only previousPage and nextPage stay in range.
 */
public interface Pagination {

  /**
   * Gets an array containing the items on the current page of the grid. The size of the array is determined by the page
   * size.
   *
   * @return an array containing the items on that page.
   * @see Pagination#setPageSize(int)
   */
  ClickableItem[] getPageItems();

  /**
   * Gets the number of pages that are needed to show all of the items that are included in this pagination.
   *
   * <p>The number of pages depends on the number of items and the page size of the pagination.
   *
   * @return the number of pages required.
   */
  int getPageCount();

  /**
   * Sets which page is displayed.
   *
   * @param page the page to show.
   * @return the pagination object.
   */
  PaginationImpl setPage(int page);

  /**
   * Sets the items that appear on each page.
   *
   * <p>These items are the items that will be shown on the pages of the grid object.
   *
   * @param items the items to paginate.
   * @return the pagination object.
   */
  PaginationImpl setItems(ClickableItem... items);

  /**
   * Updates the number of items shown on each page of the inventory.
   *
   * @param pageSize the number of items to show on each inventory page.
   * @return the pagination object.
   */
  PaginationImpl setPageSize(int pageSize);

  /**
   * Returns <code>true</code> if the grid is on the first page of the inventory, otherwise <code>false</code>.
   *
   * @return whether the inventory is on the first page.
   */
  boolean isFirstPage();

  /**
   * Returns <code>true</code> if the grid is on the last page of the inventory, otherwise <code>false</code>.
   *
   * @return whether the inventory is on the last page.
   */
  boolean isLastPage();

  /**
   * Displays the page before the currently shown page.
   *
   * @return the pagination object.
   */
  PaginationImpl previousPage();

  /**
   * Displays the page after the currently shown page.
   *
   * @return the pagination object.
   */
  PaginationImpl nextPage();
}
