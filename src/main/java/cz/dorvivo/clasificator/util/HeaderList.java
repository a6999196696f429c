/*
 * Holds a table read once from a HeaderListReader in column-major form: a map from header name to
 * column index, plus one value list per column. The constructor pulls headers, columns and line
 * count from the reader and validates them; after that every accessor reads only these fields, and
 * the reader is not consulted again. Rows are assembled on demand, either as case-insensitive
 * header-keyed maps or as lists in column order. getValues adds a header row sorted by column
 * index so that it lines up with those lists.
 */
package cz.dorvivo.clasificator.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Represents table data to be evaluated where headerToColumn represents first row of this table (all the column names)
 * and columnsWithoutHeader are all the table records, with each column placed in its own list. There is no object
 * representing a whole record.
 */
public class HeaderList {

    private static final String NO_WRITABLE_DATA = "Writer has no data to write to target location.";
    private static final String NULL_HEADERS_OR_DATA = "Reader returned null for header or valid elements list data! Headers: %s Columns: %s";
    private static final String NULL_READER = "ValidityList reader cannot be null!";
    private static final String UNEQUAL_LENGTH_HEADERS_COLUMNS_DATA = "Unequal number of headers and columns from reader! Headers: %d Columns: %d";
    private static final String HEADER_NOT_FOUND = "Header '%s' does not exist in this validity list! Available headers: [%s]";

    /**
     * Each index must be a position in columnsWithoutHeader, because getColumnList looks up
     * columns through this mapping.
     */
    protected Map<String, Integer> headerToColumn;
    protected List<List<String>> columnsWithoutHeader;
    protected int numberOfLines = 0;
    private HeaderListReader reader;

    public HeaderList(HeaderListReader reader) {
        if(reader == null) throw new IllegalArgumentException(NULL_READER);
        this.reader = reader;
        readData();
    }

    private void readData() {
        headerToColumn = reader.getHeadersWithIndexes();
        columnsWithoutHeader = reader.getColumnLists();
        numberOfLines = reader.getNumberOfLines();
        checkReadData();
    }

    /**
     * Protected so subclasses can tighten the checks. The size comparison is skipped when the
     * reader reports zero lines, so an empty table may have headers without matching column lists.
     */
    protected void checkReadData() {
        if(headerToColumn == null || columnsWithoutHeader == null) {
            throw new IllegalArgumentException(String.format(NULL_HEADERS_OR_DATA, headerToColumn, columnsWithoutHeader));
        }
        if(this.numberOfLines != 0 && headerToColumn.size() != columnsWithoutHeader.size()) {
            throw new IllegalArgumentException(String.format(UNEQUAL_LENGTH_HEADERS_COLUMNS_DATA, headerToColumn.size(), columnsWithoutHeader.size()));
        }
    }

    public boolean hasHeader(String header) {
        return headerToColumn.containsKey(header);
    }

    public List<String> getColumnList(String header) {
        if (!hasHeader(header)) {
            throw new IllegalArgumentException(String.format(HEADER_NOT_FOUND, header, headerToColumn.keySet()));
        }
        return columnsWithoutHeader.get(headerToColumn.get(header));
    }

    public Integer getHeaderIndex(String header) {
        if (!hasHeader(header)) {
            throw new IllegalArgumentException(String.format(HEADER_NOT_FOUND, header, headerToColumn.keySet()));
        }
        return headerToColumn.get(header);
    }

    /**
     * The index is the zero-based data line; the header row is not counted.
     */
    public String getValue(int index, String header) {
        return getColumnList(header).get(index);
    }

    /**
     * The case-insensitive map lets callers look up 'Name' as 'NAME'. If two headers differ only
     * in case, only one key survives, holding the value of whichever header the loop reached last.
     */
    public Map<String, String> getRow(int lineIndex) {
        Map<String, String> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String header : headerToColumn.keySet()) {
            result.put(header, getValue(lineIndex, header));
        }
        return result;
    }

    /**
     * Walks columns by list position rather than by header, so the order matches
     * getSortedHeaderList and not the map's iteration order.
     */
    public List<String> getRowAsList(int lineIndex) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < columnsWithoutHeader.size(); i++) {
            String rowValue = columnsWithoutHeader.get(i).get(lineIndex);
            result.add(rowValue);
        }
        return result;
    }

    public List<Map<String, String>> getRows() {
        return getRows(0,numberOfLines);
    }

    /**
     * There is no bounds check: lineStartIndex + linesAmmount must not exceed the column lengths,
     * or the underlying list get fails.
     */
    public List<Map<String, String>> getRows(int lineStartIndex, int linesAmmount) {
        List<Map<String, String>> result = new ArrayList<>();
        for (int i = 0; i < linesAmmount; i++) {
            result.add(getRow(lineStartIndex + i));
        }
        return result;
    }

    public int numOfLines() {
        return numberOfLines;
    }

    /**
     * Both getters return the live internal structures, so changes made through them alter this
     * table.
     */
    public Map<String, Integer> getHeaderToColumn() {
        return headerToColumn;
    }

    public List<List<String>> getColumnsWithoutHeader() {
        return columnsWithoutHeader;
    }

    /**
     * Entry 0 is the sorted header list and entries 1..numOfLines are data rows, giving numOfLines
     * + 1 entries in all.
     */
    public List<List<String>> getValues() {
        List<List<String>> columsWithHeader = new ArrayList<>();
        columsWithHeader.add(getSortedHeaderList());
        for (int i = 0; i < numOfLines(); i++) {
            columsWithHeader.add(getRowAsList(i));
        }
        return columsWithHeader;
    }

    /**
     * Orders headers by their column index; e.g. {b=1, a=0} yields [a, b].
     */
    private List<String> getSortedHeaderList() {
        List<Map.Entry<String, Integer>> headers = new ArrayList<>(headerToColumn.entrySet());
        Collections.sort(headers, new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
                    return o1.getValue().compareTo(o2.getValue());
            }
        });
        List<String> headerList = new ArrayList<>();
        for (Map.Entry<String, Integer> header : headers) {
            headerList.add(header.getKey());
        }
        return headerList;
    }
}
