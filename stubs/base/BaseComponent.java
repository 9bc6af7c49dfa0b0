// Plain stand-in for the shrunk library base class that app.core.Base* extend; not used by the app's own jobs.
package base;

public class BaseComponent {
}
