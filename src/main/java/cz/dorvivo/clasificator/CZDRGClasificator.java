/*
 * Loads a PMML model from a zip and keeps a cached copy beside it. The copy is the unmarshalled,
 * optimized model, Java-serialized and deflate-compressed, and it is reused only while its
 * last-modified time equals the zip's. A JPMML evaluator is then built and verified from that
 * model. startEvaluation pulls batches from the reader, evaluates each batch's rows in parallel,
 * turns the results into a header line plus value lines, writes them, and counts error and
 * unclassified entries. When an input field fails preparation, the model is not run and a
 * synthetic output record carrying an error code is returned instead. processPMML must run before
 * any rows are evaluated; startEvaluation calls it itself while pmml or evaluator is still null.
 */
package cz.dorvivo.clasificator;

import cz.dorvivo.clasificator.exception.ShutdownException;
import cz.dorvivo.clasificator.readers.InputReader;
import cz.dorvivo.clasificator.util.Constants;
import cz.dorvivo.clasificator.util.HeaderList;
import cz.dorvivo.clasificator.util.OutputHelper;
import cz.dorvivo.clasificator.util.UnmarshallOptimized;
import cz.dorvivo.clasificator.writers.OutputWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipFile;

import org.dmg.pmml.PMML;
import org.jpmml.evaluator.EvaluationException;
import org.jpmml.evaluator.Evaluator;
import org.jpmml.evaluator.EvaluatorBuilder;
import org.jpmml.evaluator.FieldValue;
import org.jpmml.evaluator.InputField;
import org.jpmml.evaluator.InvalidResultException;
import org.jpmml.evaluator.ModelEvaluatorBuilder;
import org.jpmml.evaluator.ModelEvaluatorFactory;
import org.jpmml.evaluator.OutputField;
import org.jpmml.evaluator.ValueCheckException;
import org.jpmml.evaluator.visitors.DefaultModelEvaluatorBattery;
import org.jpmml.model.InvalidElementException;

public class CZDRGClasificator {

    private PMML pmml;
    private Evaluator evaluator;
    /**
     * Maps an input field name to the code written into CHYBA when that field fails preparation; a
     * field that is not listed gets -1.
     */
    private Map<String, Object> errorCodeMapping = new HashMap<>();

    public CZDRGClasificator() {
        initErrorMapping();
    }

    /**
     * Chooses one of three paths: no cache file means build it; a cache whose timestamp differs
     * from the zip's means rebuild it; otherwise deserialize the cache. All three paths leave pmml
     * set before the evaluator is built.
     */
    public void processPMML(InputReader reader) {
        long now = System.currentTimeMillis();
        try {
            ZipFile pmmlZipFile = reader.readPmmlInput();
            // The cache file name is the zip path without the extension of its file name plus
            // ".model", so "models/drg.zip" gives "models/drg.model".
            File pmmlByteFile = new File(pmmlZipFile.getName().replaceFirst("\\.[^.\\\\/]*$", "") + ".model");
            if (!pmmlByteFile.exists()) {
                OutputHelper.dualLog("Missing PMML model file detected. Generating new PMML model.");
                unmarshalAndCreatePmmlByteModel(pmmlZipFile, pmmlByteFile);
                // Copying the zip's timestamp onto the new cache file is what lets the equality
                // check on the next run pass; without it every run would rebuild the model.
                updatePmmlModelByteFileLastModifiedTime(pmmlZipFile, pmmlByteFile);
            } else if (!getLastModifiedTime(pmmlZipFile).equals(getLastModifiedTime(pmmlByteFile))) {
                OutputHelper.dualLog("Changed PMML zip file detected. Generating new PMML model.");
                pmmlByteFile.delete();
                unmarshalAndCreatePmmlByteModel(pmmlZipFile, pmmlByteFile);
                updatePmmlModelByteFileLastModifiedTime(pmmlZipFile, pmmlByteFile);
            } else {
                // The stream stack mirrors the one used for writing (Deflater then ObjectOutput),
                // so reading unwraps it in reverse: Inflater then ObjectInput.
                try (ObjectInputStream ois = new ObjectInputStream(new InflaterInputStream(new FileInputStream(pmmlByteFile)))) {
                    pmml = (PMML) ois.readObject();
                }
            }

        } catch (IOException | ClassNotFoundException ex) {
            // Any I/O or class-loading failure becomes a ShutdownException, so no evaluator is
            // built from a partial model.
            Logger.getLogger(CZDRGClasificator.class.getName()).log(Level.SEVERE, null, ex);
            throw new ShutdownException("PMML model cannot be loaded.");
        }
        System.out.println("Unmarshaled PMML after " + (System.currentTimeMillis() - now) + "ms.");

        EvaluatorBuilder evaluatorBuilder = new ModelEvaluatorBuilder(pmml)
                .setModelEvaluatorFactory(ModelEvaluatorFactory.newInstance());
        evaluator = evaluatorBuilder.build();
        // verify() runs the model's own verification on the built evaluator before any input is
        // evaluated.
        evaluator.verify();
    }

    /**
     * The battery visitors are applied before serialization, so the cached file already holds the
     * optimized model and the deserialize path in processPMML skips that step.
     */
    private void unmarshalAndCreatePmmlByteModel(ZipFile pmmlZipFile, File pmmlByteFile)
            throws FileNotFoundException, IOException {
        pmml = new UnmarshallOptimized().unmarshal(pmmlZipFile);
        optimizePmml(pmml);
        try (ObjectOutputStream os = new ObjectOutputStream(new DeflaterOutputStream(new FileOutputStream(pmmlByteFile)))) {
            os.writeObject(pmml);
        }
    }

    public void startEvaluation(InputReader reader, OutputWriter writer) {
        long evaluationStartTime = System.currentTimeMillis();
        if (pmml == null || evaluator == null) {
            processPMML(reader);
        }

        // Clears the writer's previous output before the first batch is written.
        writer.clear();

        long readLines = 0;
        long writtenLines = 0;
        long errorLines = 0;
        long noClasificationLines = 0;
        while (reader.hasNextEntryBatch()) {
            HeaderList inputList = reader.readNextEntryBatch();
            List<Map<String, ?>> outputRecords = evaluateInput(evaluator, inputList);
            List<List<String>> lines = transformOutput(evaluator, outputRecords);
            writer.writeOutput(inputList, lines);
            readLines += inputList.numOfLines();
            // Each batch's lines start with a header line; 500 input rows yield 501 lines, which
            // adds 500 here.
            writtenLines += lines.size() - 1; // first is a header
            OutputHelper.dualLog("Batch of size " + inputList.numOfLines());
            OutputHelper.dualLog("Total of " + readLines + " entries.");

            for (Map<String, ?> outputRecord : outputRecords) {
                Object errorCode = outputRecord.get("CHYBA");
                Object clasification = outputRecord.get("DRG");
                // An empty map is the marker for a row skipped on an invalid model element; any
                // CHYBA value other than 0 also counts the row as an error.
                if (outputRecord.isEmpty() || !errorCode.equals(0)) {
                    errorLines++;
                }
                // "missing" is the DRG value put into the synthetic record when field preparation
                // fails.
                if (!outputRecord.isEmpty() && clasification.equals("missing")) {
                    noClasificationLines++;
                }
            }
        }
        writer.close();
        reader.close();
        logResult(evaluationStartTime, readLines, writtenLines, errorLines, noClasificationLines);
        // The counts are logged and both streams are closed before a mismatch between input and
        // output row counts aborts the run.
        if (readLines != writtenLines) {
            throw new ShutdownException(Constants.ERR_INCORRECT_RESULT_TRANSFORMATION);
        }
    }

    /**
     * Each line pads the label to 16 characters and the number to 8, then replaces every
     * whitespace character that is followed by more whitespace with a dot. "Input entries" with
     * 120 becomes "Input entries....... 120". Valid entries are computed as output entries minus
     * error entries.
     */
    protected void logResult(long evaluationStartTime, long readLines, long writtenLines, long errorLines, long noClasificationLines) {
        double timeElapsedSec = (System.currentTimeMillis() - evaluationStartTime) / 1000.0;
        OutputHelper.separatorLog();
        OutputHelper.dualLog(String.format("%-16s%8d", "Input entries", readLines).replaceAll("\\s(?=\\s+)", "."));
        OutputHelper.dualLog(String.format("%-16s%8d", "Output entries", writtenLines).replaceAll("\\s(?=\\s+)", "."));
        OutputHelper.dualLog(String.format("%-16s%8d", "Valid entries", writtenLines - errorLines).replaceAll("\\s(?=\\s+)", "."));
        OutputHelper.dualLog(String.format("%-16s%8d", "Error entries", errorLines).replaceAll("\\s(?=\\s+)", "."));
        OutputHelper.dualLog(String.format("%-16s%8d", "No clasification", noClasificationLines).replaceAll("\\s(?=\\s+)", "."));
        OutputHelper.separatorLog();
        OutputHelper.dualLog(String.format("Evaluated after %.3f sec", timeElapsedSec));
        OutputHelper.separatorLog();
    }

    private List<Map<String, ?>> evaluateInput(Evaluator evaluator, HeaderList inputList) {
        List<Map<String, ?>> outputRecords = new ArrayList<>();
        // Prefilling with nulls fixes the list's size, so the parallel tasks below only call set
        // on their own index and each result stays at its input row's position.
        fillWithNulls(inputList.numOfLines(), outputRecords);
        List<Map<String, String>> rows = inputList.getRows();
        // Evaluate the rows in parallel, each result goes to its row index
        IntStream.range(0, rows.size()).parallel().forEach(index -> {
            try {
                Map<String, ?> evaluated = prepareEagerlyAndEvaluate(evaluator, rows.get(index));
                // Convert the outputMap.
                Map<String, Object> result = new HashMap<>();
                // Copies the evaluator's result into a HashMap<String, Object> so it fits the
                // list's element type.
                for (Map.Entry<String, ? extends Object> e : evaluated.entrySet()) {
                    result.put(e.getKey(), e.getValue());
                }
                // Add it to output list
                outputRecords.set(index, result);
            } catch (EvaluationException ex) {
                OutputHelper.dualLog(Constants.ERR_FAILED_EVALUATION);
                OutputHelper.dualLog(ex.getMessage());
                // An evaluation failure on any row stops the whole JVM with status -1, which
                // abandons the remaining rows and batches.
                System.exit(-1);
            } catch (InvalidElementException ex) {
                OutputHelper.dualLog("Invalid element in model detected. Skipping entry triggering exception on index " + index + " of current batch.");
                OutputHelper.dualLog(ex.getMessage());
                // An empty map marks the skipped row: startEvaluation counts it as an error and
                // transformOutput turns it into an empty line.
                Map<String, Object> result = new HashMap<>();
                // Add empty map.
                outputRecords.set(index, result);
            }
        });
        return outputRecords;
    }

    /**
     * The error codes are grouped by field: both age fields share 3, the per-unit day fields share
     * 13 and KP1 to KP10 share 14.
     */
    private void initErrorMapping() {
        errorCodeMapping.put("LOS", 2);
        errorCodeMapping.put("VEKLET", 3);
        errorCodeMapping.put("VEKDEN", 3);
        errorCodeMapping.put("POHLAVI", 4);
        errorCodeMapping.put("UKONCENI", 5);
        errorCodeMapping.put("HMOTNOST", 6);
        errorCodeMapping.put("ODB_PRI", 7);
        errorCodeMapping.put("DG_HLAVNI", 8);
        errorCodeMapping.put("UPV", 9);
        errorCodeMapping.put("GEST_VEK", 10);
        errorCodeMapping.put("VERZE_P", 11);
        errorCodeMapping.put("OZ_DNY", 13);
        errorCodeMapping.put("RHB_DNY", 13);
        errorCodeMapping.put("PS_DNY", 13);
        errorCodeMapping.put("KRN_DNY", 13);
        errorCodeMapping.put("POP_DNY", 13);
        errorCodeMapping.put("DIA_DNY", 13);
        errorCodeMapping.put("HRU_DNY", 13);
        errorCodeMapping.put("BRI_DNY", 13);
        errorCodeMapping.put("ZLU_DNY", 13);
        errorCodeMapping.put("HRD_DNY", 13);
        errorCodeMapping.put("OKO_DNY", 13);
        errorCodeMapping.put("SRD_DNY", 13);
        errorCodeMapping.put("CEV_DNY", 13);
        errorCodeMapping.put("HDL_DNY", 13);
        errorCodeMapping.put("KP1", 14);
        errorCodeMapping.put("KP2", 14);
        errorCodeMapping.put("KP3", 14);
        errorCodeMapping.put("KP4", 14);
        errorCodeMapping.put("KP5", 14);
        errorCodeMapping.put("KP6", 14);
        errorCodeMapping.put("KP7", 14);
        errorCodeMapping.put("KP8", 14);
        errorCodeMapping.put("KP9", 14);
        errorCodeMapping.put("KP10", 14);
    }

    /**
     * Builds the arguments for every active field from the row, keyed by field name. A missing or
     * empty string is passed to prepare as null.
     */
    private Map<String, ?> prepareEagerlyAndEvaluate(Evaluator evaluator, Map<String, String> userArguments) {
        Map<String, FieldValue> pmmlArguments = new LinkedHashMap<>();
        List<InputField> activeFields = evaluator.getActiveFields();
        for (InputField activeField : activeFields) {
            String userValue = userArguments.get(activeField.getFieldName());
            FieldValue pmmlValue = null;
            try {
                pmmlValue = activeField.prepare(userValue != null && !userValue.isEmpty() ? userValue : null);
            } catch (InvalidResultException | ValueCheckException e) {
                OutputHelper.dualLog(e.getMessage());
                String message = e.getMessage();
                // The failing field name is read from the exception message as the text between
                // its first two double quotes. For example, a quoted VEKLET in the message yields
                // code 3 from errorCodeMapping.
                String errorFieldName = message.split("\"")[1];
                List<OutputField> outputFields = evaluator.getOutputFields();
                Map<String, Object> errorOutputRecord = new HashMap<>();
                // Fills every output field of the model, keyed by getName. CHYBA gets the mapped
                // code, verze_g the package's implementation version, skore_zav 0, DRG and DRG_KAT
                // "missing", and every other field an empty string.
                for (OutputField outputField : outputFields) {
                    if(outputField.getFieldName().equalsIgnoreCase("CHYBA")) {
                        errorOutputRecord.put(outputField.getName(),  errorCodeMapping.getOrDefault(errorFieldName, -1));
                    } else if(outputField.getFieldName().equalsIgnoreCase("verze_g")) {
                        errorOutputRecord.put(outputField.getName(),  this.getClass().getPackage().getImplementationVersion());
                    } else if(outputField.getFieldName().equalsIgnoreCase("skore_zav")) {
                        errorOutputRecord.put(outputField.getName(),  0);
                    } else if(outputField.getFieldName().equalsIgnoreCase("DRG")) {
                        errorOutputRecord.put(outputField.getName(),  "missing");
                    } else if(outputField.getFieldName().equalsIgnoreCase("DRG_KAT")) {
                        errorOutputRecord.put(outputField.getName(),  "missing");
                    } else {
                        errorOutputRecord.put(outputField.getName(),  "");
                    }
                }
                return errorOutputRecord;
            }

            // Arguments are keyed by the field's name in insertion order; they are passed to
            // evaluate only once every active field has prepared without error.
            pmmlArguments.put(activeField.getName(), pmmlValue);
        }
        return evaluator.evaluate(pmmlArguments);
    }

    private void optimizePmml(PMML pmml) {
        DefaultModelEvaluatorBattery dmeb = new DefaultModelEvaluatorBattery();
        dmeb.applyTo(pmml);
    }

    /**
     * Returns a header line with the names of the final-result output fields, followed by one line
     * per record in record order, so the size is records plus one.
     */
    private List<List<String>> transformOutput(Evaluator evaluator, List<Map<String, ?>> outputRecords) {
        List<OutputField> outputFields = evaluator.getOutputFields();
        List<List<String>> lines = new ArrayList<>();
        List<String> headerLine = new ArrayList<>();
        for (OutputField outputField : outputFields) {
            if (!outputField.isFinalResult()) { // skip all except valid output
                continue;
            }
            headerLine.add(outputField.getFieldName());
        }
        lines.add(headerLine);
        List<String> line = new ArrayList<>();
        for (Map<String, ?> outputRecord : outputRecords) {
            for (OutputField outputField : outputFields) {
                // A record that lacks a field simply leaves that column out. The line is therefore
                // shorter, not padded, and an empty record gives an empty line.
                if (!outputField.isFinalResult() || !outputRecord.containsKey(outputField.getFieldName())) { // skip values which are out of PMML output scope or are not matching a record
                    continue;
                }
                // String.valueOf turns a null value into the text "null".
                line.add(String.valueOf(outputRecord.get(outputField.getFieldName())));
            }
            lines.add(line);
            line = new ArrayList<>();
        }
        return lines;
    }

    private void updatePmmlModelByteFileLastModifiedTime(ZipFile pmmlZipFile, File pmmlByteFile)
            throws IOException {
        Files.setLastModifiedTime(pmmlByteFile.toPath(), getLastModifiedTime(pmmlZipFile));
    }

    private FileTime getLastModifiedTime(ZipFile file) throws IOException {
        // The ZipFile's name is its file path, so the attributes are read from that file on disk.
        return getLastModifiedTime(new File(file.getName()));
    }

    private FileTime getLastModifiedTime(File file) throws IOException {
        BasicFileAttributes fileAttributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
        return fileAttributes.lastModifiedTime();
    }

    /**
     * Adds null elements so later code can call set by index up to numOfNulls - 1.
     */
    private void fillWithNulls(int numOfNulls, List<?> arr) {
        for (int i = 0; i < numOfNulls; i++) {
            arr.add(null);
        }
    }
}
