/*
 * A preview display that can be updated, removed, and reports its player and display entity UUIDs.
 */
package com.garnetor.core.preview;

import java.util.UUID;

public interface Preview {
    
    public abstract void forceUpdate();
    
    public abstract void remove();
    
    public abstract UUID getPlayer();
    
    public abstract UUID getDisplayUUID();

}
