package cz.dorvivo.clasificator.args.argevaluation;

import cz.dorvivo.clasificator.args.ProgramExecutor;

/**
 * Base interface representing consumer of arguments.
 *
 *
 */
public interface Evaluator {

    /**
     * Evaluates the program state. Class implementing this interface might ask
     * {@link ProgramExecutor} for consequences of this {@link Evaluator} by
     * calling some of its setters or change program state via Evaluator;
     *
     * @param visitor the instance of {@link ProgramExecutor} which is going to set
     * evaluation result.
     */
    public void evaluate(ProgramExecutor visitor);

    /**
     * Will be passed to evaluator to make something useful with evaluation.
     *
     * @param param the argument or parameter to evaluate or use.
     */
    public void addParameter(String param);

    /**
     * Method for reusing {@link Evaluator}. This method will clear all
     * parameters of {@link Evaluator}.
     *
     * @return this evaluator with its state cleared (same and clear as passed
     * to factory method).
     */
    public Evaluator clearParameters();

}
