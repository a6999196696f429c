package cz.dorvivo.clasificator.writers;

import cz.dorvivo.clasificator.util.HeaderList;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the writers of delimited text: joins each input row with its
 * output line and hands the rows to {@link #writeOutput(java.util.List)}.
 *
 */
public abstract class BaseWriter implements OutputWriter {

    protected final String delimiter;

    public BaseWriter(String delimiter) {
        this.delimiter = delimiter;
    }

    /**
     * Writes a header row (the input header followed by the output header)
     * and then one row per case (its input row followed by its output line).
     *
     * @param originalInput the input batch
     * @param lines the output header followed by one output line per case
     */
    @Override
    public void writeOutput(HeaderList originalInput, List<List<String>> lines) {
        List<List<String>> inputRows = originalInput.getValues();
        List<String> rows = new ArrayList<>();
        // Row 0 joins the input header with the output header. lines needs at least as many rows
        // as the input, or get(i) throws.
        for (int i = 0; i < inputRows.size(); i++) {
            List<String> row = new ArrayList<>(inputRows.get(i));
            row.addAll(lines.get(i));
            // Values are joined exactly as they are, with no quoting or escaping.
            rows.add(String.join(delimiter, row));
        }
        writeOutput(rows);
    }
}
