package com.garnetor.core.gui.menu;

import java.util.function.Consumer;

import org.bukkit.event.Event;

/**
 * A menu's own handler for one inventory event type; GridProvider passes it the events of that
 * type that concern the menu's viewers.
 */
public final class MenuListener<T extends Event> {
  private final Class<T> type;
  private final Consumer<T> consumer;

  public MenuListener(Class<T> type, Consumer<T> consumer) {
    this.type = type;
    this.consumer = consumer;
  }

  public final Class<T> getType() {
    return this.type;
  }

  public final void accept(T event) {
    this.consumer.accept(event);
  }
}
