/*
 * Runnable scheduled every 20 ticks by PreviewDisplay's seven-argument constructor; each run calls
 * owner.tick().
 */
package com.garnetor.core.preview.display;

final class LegacyPreviewTickTask
  implements Runnable
{
  final PreviewDisplay owner;
  
  LegacyPreviewTickTask(PreviewDisplay owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run() {
    this.owner.tick();
  }
}
