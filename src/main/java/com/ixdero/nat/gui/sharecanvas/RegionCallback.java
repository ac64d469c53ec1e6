/*
 * Receives radio and checkbox regions, each an id with its rectangles, plus notice that combo
 * boxes were cleared.
 */
package com.ixdero.nat.gui.sharecanvas;

import java.util.List;

public interface RegionCallback {
  
  public void addRadioRegion(String id, List<Rectangle> region);

  public void addCheckboxRegion(String id, List<Rectangle> region);

  public void comboBoxesCleared();
  
  
}
