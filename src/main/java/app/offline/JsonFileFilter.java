/*
 * Selects JSON files from a directory listing: mode 0 keeps only table files named mesa-*.json,
 * and any other mode keeps every .json file.
 */
package app.offline;

import java.io.File;
import java.io.FileFilter;

import kotlin.text.StringsKt;

/** Filtro de archivos: modo 0 acepta las mesas ({@code mesa-*.json}); cualquier otro, todo {@code .json}. */
public final class JsonFileFilter implements FileFilter {
    public final int mode;

    public JsonFileFilter(int i) {
        this.mode = i;
    }

    @Override
    public final boolean accept(File file) {
        switch (this.mode) {
            case 0:
                String name = file.getName();
                // Both tests are case-sensitive, so "Mesa-1.json" and "mesa-1.JSON" are rejected,
                // and "mesa-1.json.tmp" fails the suffix test.
                if (StringsKt.startsWith(name, "mesa-", false)) {
                    String name2 = file.getName();
                    if (name2.endsWith(".json")) {
                        return true;
                    }
                }
                return false;
            default:
                String name3 = file.getName();
                return name3.endsWith(".json");
        }
    }
}
