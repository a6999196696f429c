package cz.dorvivo.clasificator.readers;

import cz.dorvivo.clasificator.util.HeaderList;
import cz.dorvivo.clasificator.util.HeaderListReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

/**
 * Base class representing implementation of essential methods for
 * reading the basic data set of the classification.
 *
 *
 */
public abstract class BaseReader implements InputReader, HeaderListReader {

    private String DELIMITER;
    private String ROW_SPLIT_REGEX;

    private final ZipFile pmmlInput;

    /**
     * Field for header stored during initialization, so the names of each
     * column represent key and its index in header as a value of Map. This
     * field will last for lifetime of instance.
     */
    private Map<String, Integer> headers;
    /**
     * Column-major storage: columns.get(i) holds column i's values for every accepted row of the
     * current batch.
     */
    private List<List<String>> columns;

    private int numberOfLines = 0;

    /**
     * The first line of the first batch only is treated as the header.
     */
    private boolean alreadyReadFrom = false;

    /**
     * Basic constructor to store PMML input.
     *
     * @param pmmlInput must be zipFile to pmml definition
     */
    public BaseReader(ZipFile pmmlInput, String delimiter) {
        this.pmmlInput = pmmlInput;

        this.DELIMITER = delimiter;
        // The lookahead matches the delimiter only when an even number of quotes follows on the
        // line, meaning it lies outside quotes. With ";", the line a;"b;c";d splits into a, "b;c",
        // d.
        this.ROW_SPLIT_REGEX = Pattern.quote(this.DELIMITER) + "(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)";
    }

    /**
     * Initization method for retrieval of data. Set fields for storagence of
     * calculated data.
     */
    protected void init() {
        headers = new HashMap<>();
        columns = new ArrayList<>();
    }

    /**
     * This method will provide subclasses with correct data so they can execute
     * the reading of inputs.
     *
     * @return list of rows (separated by new line) to be stored.
     */
    protected abstract List<String> getData();

    /**
     * Logic of reading saved stored lines and dividing them into single
     * Strings.
     */
    protected void readSource(List<String> lines) {
        // Column data is reset for every batch, while headers persist from the first batch.
        columns.clear();

        numberOfLines = lines.size();
        if (!alreadyReadFrom) {
            // The header line is not counted: 101 lines in the first batch give 100 data rows.
            numberOfLines = lines.size() - 1;
        }

        /**
         * Reading data
         */
        for (int rowIndex = 0; rowIndex < lines.size(); rowIndex++) {
            // A limit of -1 keeps trailing empty fields, so "a;b;" yields three fields.
            String[] rowColumns = lines.get(rowIndex).split(ROW_SPLIT_REGEX, -1);

            for (int columnIndex = 0; columnIndex < rowColumns.length; columnIndex++) {
                // Every double quote is removed, including quotes inside the value.
                String column = rowColumns[columnIndex].replaceAll("\"", "");

                if (rowIndex == 0 && !alreadyReadFrom) {
                    // A repeated header name keeps its last index, which leaves headers.size()
                    // smaller than the row width.
                    headers.put(column, columnIndex);
                } else {
                    // Rows whose field count differs from the header count are dropped whole and
                    // not counted. The check runs at column 0, before anything is added.
                    if (rowColumns.length != headers.size()) {
                        numberOfLines--;
                        break;
                    }

                    if (columns.size() <= columnIndex) {
                        columns.add(new ArrayList<>());
                    }

                    columns.get(columnIndex).add(column);
                }
            }
        }

        alreadyReadFrom = true;
    }

    @Override
    public void initialize() {
    }

    @Override
    public Map<String, Integer> getHeadersWithIndexes() {
        return headers;
    }

    @Override
    public List<List<String>> getColumnLists() {
        return columns;
    }

    @Override
    public int getNumberOfLines() {
        return numberOfLines;
    }

    @Override
    public ZipFile readPmmlInput() {
        return pmmlInput;
    }

    @Override
    public HeaderList readNextEntryBatch() {
        readSource(getData());
        return new HeaderList(this);
    }

    @Override
    public void close() {
    }

}
