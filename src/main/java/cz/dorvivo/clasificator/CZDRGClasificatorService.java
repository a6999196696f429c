/*
 * Adds the requested case id to the result log of a classification run, and turns a run that read
 * no entries into a stop, so the caller learns that the id matched nothing.
 */
package cz.dorvivo.clasificator;

import cz.dorvivo.clasificator.exception.ShutdownException;
import cz.dorvivo.clasificator.util.OutputHelper;

/**
 * Classifier of the http service, which evaluates one requested case id at a
 * time.
 */
public class CZDRGClasificatorService extends CZDRGClasificator {

    private String curentCaseId;

    public void setCurentCaseId(String curentCaseId) {
        this.curentCaseId = curentCaseId;
    }

    @Override
    protected void logResult(long evaluationStartTime, long readLines, long writtenLines, long errorLines, long noClasificationLines) {
        OutputHelper.dualLog("Result for case id '" + curentCaseId + "':");
        super.logResult(evaluationStartTime, readLines, writtenLines, errorLines, noClasificationLines);
        // This is checked after the parent has logged, so the counts still appear before the stop;
        // zero read lines means no input entry had this case id.
        if (readLines == 0) {
            throw new ShutdownException("No entry was found for case id '" + curentCaseId + "'.");
        }
    }
}
