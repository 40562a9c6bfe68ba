/*
 * Immutable holder that carries a single ClientController reference.
 */
package com.lanvelio.intercom;

public final class ControllerHolder {
  public final ClientController controller;

  public ControllerHolder(ClientController controller) {
    this.controller = controller;
  }
}
