/*
 * Runs one batch classification from the command line. It loads the settings, turns the arguments
 * into evaluators and runs each one against this executor, through which they can set the reader
 * and writer. A reader or writer left unset falls back to the CSV default. The reader is then
 * initialized and the classifier moves the batches from the reader to the writer. Refusals surface
 * as a ShutdownException thrown by stopExecution.
 */
package cz.dorvivo.clasificator.args;

import cz.dorvivo.clasificator.CZDRGClasificator;
import cz.dorvivo.clasificator.args.argevaluation.ArgEvaluator;
import cz.dorvivo.clasificator.args.argevaluation.Evaluator;
import cz.dorvivo.clasificator.args.argevaluation.EvaluatorFactory;
import cz.dorvivo.clasificator.exception.ShutdownException;
import cz.dorvivo.clasificator.readers.CsvReader;
import cz.dorvivo.clasificator.readers.InputReader;
import cz.dorvivo.clasificator.setting.Settings;
import cz.dorvivo.clasificator.setting.program.Arguments;
import cz.dorvivo.clasificator.util.Constants;
import cz.dorvivo.clasificator.writers.CsvWriter;
import cz.dorvivo.clasificator.writers.OutputWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs one batch classification: evaluates the program arguments in the
 * order given, then classifies everything the chosen reader reads into the
 * chosen writer.
 *
 */
public class CZDRGExecutor implements ProgramExecutor {

    /**
     * Each dashed name gets a fresh ArgEvaluator built from that name.
     */
    private final EvaluatorFactory evaluatorFactory = ArgEvaluator::new;

    private InputReader reader;
    private OutputWriter writer;

    @Override
    public void setWriter(OutputWriter writer) {
        this.writer = writer;
    }

    @Override
    public void setReader(InputReader reader) {
        this.reader = reader;
    }

    @Override
    public void stopExecution(String message) {
        throw new ShutdownException(message);
    }

    @Override
    public void execute(String[] args) {
        // Settings are loaded first because isSupported checks names against the configured
        // argument list.
        Settings.loadSettings();

        // Evaluators run in the order their names appear, so a later one may replace a reader or
        // writer set by an earlier one.
        for (Evaluator evaluator : parseArguments(args)) {
            evaluator.evaluate(this);
        }

        if (reader == null) {
            reader = new CsvReader();
        }
        if (writer == null) {
            writer = new CsvWriter();
        }
        // The reader is initialized only here, once the choice between an evaluator's reader and
        // the default is final.
        reader.initialize();
        new CZDRGClasificator().startEvaluation(reader, writer);
    }

    /**
     * Makes one evaluator per -name, with the words that follow it as its
     * parameters.
     */
    private List<Evaluator> parseArguments(String[] args) {
        List<Evaluator> evaluators = new ArrayList<>();
        Evaluator current = null;
        for (String arg : args) {
            // A dashed word starts a new evaluator; for example, -input csv a.txt gives one
            // evaluator with the parameters csv and a.txt.
            if (arg.startsWith("-")) {
                String name = arg.substring(1);
                if (!isSupported(name)) {
                    // stopExecution always throws, so an unsupported name never reaches the
                    // factory.
                    stopExecution(String.format(Constants.ERR_ARG_NOT_SUPPORTED, name));
                }
                current = evaluatorFactory.getEvaluator(name);
                evaluators.add(current);
            } else if (current == null) {
                // A word before any dashed name has no evaluator to belong to, such as stray in
                // stray -input csv.
                stopExecution(String.format(Constants.ERR_ILLEGAL_ARG_ORDER, arg, String.join(" ", args)));
            } else {
                current.addParameter(arg);
            }
        }
        return evaluators;
    }

    private boolean isSupported(String name) {
        for (Arguments.Argument argument : Settings.getProgramSettings().getArguments()) {
            // The match ignores case, so -INPUT is accepted wherever input is configured.
            if (argument.getValue().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
