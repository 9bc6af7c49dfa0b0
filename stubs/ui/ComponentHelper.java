// Plain stand-in for a shrunk library helper posted as a UI task; not used by the app's own jobs.
package ui;

public class ComponentHelper {
    /** Nothing to handle in the stand-in. */
    public static void handle(ComponentHelper helper) {
    }
}
