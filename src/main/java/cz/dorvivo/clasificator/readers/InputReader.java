package cz.dorvivo.clasificator.readers;

import cz.dorvivo.clasificator.util.HeaderList;

import java.util.zip.ZipFile;

/**
 * Main interface representing a source for requests and files used by the
 * DRGAlgorithm. This reader takes care of all the preprocessing of the data
 * that are needed.
 *
 */
public interface InputReader {
    
    /**
     * Core initalization actions that need to be performed ahead of reading.
     * Example: compression, downloading from ftp, etc.
     */
    public void initialize();
    
    /**
     * Returns the zipped PMML input for calculations
     *
     * @return Zip archive with PMML input for calculations
     */
    public ZipFile readPmmlInput();
    
    /**
     * Reads next batch of data. It could be either one of the parametrized or
     * batch from file
     *
     * @return Batch containing list of rows with data
     */
    public HeaderList readNextEntryBatch();
    
    /**
     * Checks whether there are unread batches left.
     *
     * @return True if there are unread batches left. False otherwise.
     */
    public boolean hasNextEntryBatch();
    
    /**
     * Close all resources that need to be closed
     */
    public void close();
}
