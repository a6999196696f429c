package cz.dorvivo.clasificator.args;

import cz.dorvivo.clasificator.readers.InputReader;
import cz.dorvivo.clasificator.writers.OutputWriter;

/**
 * Data-structure to represent executor of arguments.
 *
 *
 */
public interface ProgramExecutor {

    /**
     * This.writer is used for exporting of the results.
     *
     * @param writer must implement this interface to properly export results.
     */
    public void setWriter(OutputWriter writer);

    /**
     * This.reader is used to read input for the application.
     *
     * @param reader must implement this interface to properly read the data.
     */
    public void setReader(InputReader reader);

    /**
     * Stops the program execution.
     *
     * @param message payload to throw with the exception.
     */
    public void stopExecution(String message);

    /**
     * Executes program with args passed from user.
     *
     * @param args arguments to be executed
     */
    public void execute(String[] args);

}
