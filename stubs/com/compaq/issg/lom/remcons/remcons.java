/*
 * Stand-in for the iLO board's own console applet, which the launcher loads by this name;
 * not the console: it shows the board address (IPADDR) and the session value (INFOA) it was given.
 */
package com.compaq.issg.lom.remcons;

import java.applet.Applet;
import java.awt.Label;

public class remcons extends Applet {

  protected String sessionParameter() {
    return "INFOA";
  }

  public void init() {
    add(new Label("Remote console of " + getParameter("IPADDR") + ", session " + getParameter(sessionParameter())));
    validate();
  }

  public void start() {
    System.out.println(getClass().getName() + " started for " + getParameter("IPADDR"));
  }

  public void stop() {
    System.out.println(getClass().getName() + " stopped");
  }
}
