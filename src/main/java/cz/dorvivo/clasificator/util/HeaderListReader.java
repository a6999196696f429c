/*
 * Data source that HeaderList reads once: header indexes, per-column values, line count.
 */
package cz.dorvivo.clasificator.util;

import java.util.List;
import java.util.Map;

public interface HeaderListReader {
    Map<String,Integer> getHeadersWithIndexes();
    List<List<String>> getColumnLists();
    int getNumberOfLines();
}
