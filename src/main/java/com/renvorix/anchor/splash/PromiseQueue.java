/*
 * First-in, first-out queue on top of Vector's synchronized storage; poll returns null when the
 * queue is empty instead of throwing.
 */
package com.renvorix.anchor.splash;

import java.util.Vector;

public class PromiseQueue extends Vector {
  public void push(Object object) {
    addElement(object);
  }

  public synchronized Object poll() {
    if (size() == 0) return null;
    Object object = elementAt(0);
    removeElementAt(0);
    return object;
  }
}
