/*
 * Stand-in for the RILOE and RILOE II boards' own console applet, which the launcher loads by this name;
 * not the console: like the iLO one, but it shows the session value INFO0.
 */
public class remcons extends com.compaq.issg.lom.remcons.remcons {

  protected String sessionParameter() {
    return "INFO0";
  }
}
