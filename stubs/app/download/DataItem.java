// Plain stand-in for the shrunk profileinstaller data entry; not used by the app's own jobs.
package app.download;

public class DataItem {
}
