package cz.dorvivo.clasificator.args.argevaluation;

/**
 * Interface for generated factories to obtain some new {@link Evaluator}s.
 *
 *
 */
public interface EvaluatorFactory {

    /**
     * Method for getting correct evaluator for specified argument.
     *
     * @param argument the argument name
     * @return evaluator for the argument
     */
    public Evaluator getEvaluator(String argument);

}
