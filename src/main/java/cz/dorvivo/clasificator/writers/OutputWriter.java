package cz.dorvivo.clasificator.writers;

import cz.dorvivo.clasificator.util.HeaderList;

import java.util.List;

/**
 * Writers whose clear() runs before writing begins, so output from a previous run is removed or
 * kept by each writer in its own way.
 */
public interface OutputWriter {    
    /**
     * Writes given dataset to some kind of output.
     * @param originalInput headers of the input data
     * @param lines dataset to write
     */
    public void writeOutput(HeaderList originalInput, List<List<String>> lines);
    
    /**
     * Fully custom way to write rows of CSV to some kind of output.
     * @param lines CSV rows to write
     */
    public void writeOutput(List<String> lines);
    
    /**
     * Cleanup specific to the given writer.
     */
    public void clear();
    
    /**
     * Releases any resources the writer still holds after the last write.
     */
    public void close();
}
