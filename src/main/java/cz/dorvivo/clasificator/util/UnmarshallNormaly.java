/*
 * Reads a PMML file into its object model with the shared Jackson mapper, and turns any read
 * failure into a stop that names the file path.
 */
package cz.dorvivo.clasificator.util;

import cz.dorvivo.clasificator.exception.ShutdownException;

import java.io.File;
import java.io.IOException;

import org.dmg.pmml.PMML;

/**
 * Unmarshals a whole PMML file with the shared XML mapper.
 */
public class UnmarshallNormaly {

    public PMML unmarshal(File pmmlFile) {
        try {
            return JacksonUtil.mapper().readValue(pmmlFile, PMML.class);
        } catch (IOException ex) {
            // The cause is logged here because the stop message that follows replaces it.
            OutputHelper.dualLog(ex.getMessage());
            throw new ShutdownException(String.format(Constants.ERR_PMML_NOT_FOUND, pmmlFile.getPath()));
        }
    }
}
