package welroren.secsignersigg;

import java.text.ParseException;

/**
 * An AlgorithmIdentifier: SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL }.
 */
public class AlgorithmId extends AsnElement {

    private final AsnObjectId algorithm;
    private final AsnElement parameters;

    public AlgorithmId(AsnSequence seq) {
        super(seq);
        // The first element must be an AsnObjectId, or the cast throws ClassCastException.
        algorithm = (AsnObjectId) seq.get(0);
        parameters = seq.size() > 1 ? seq.get(1) : null;
    }

    public AsnObjectId getAlgorithm() {
        return algorithm;
    }

    /** Returns the parameters, or null when there are none. */
    public AsnElement getParameters() {
        return parameters;
    }

    /** Prints the OID, and below it the parameters unless they are absent or NULL. */
    @Override
    public String format(String prefix, boolean CR) throws ParseException {
        String s = algorithm.format(prefix, CR);
        // Universal tag 5 is NULL, so explicit NULL parameters print the same as absent ones.
        if (parameters == null || (parameters.tagFlags == 0 && parameters.tagNumber == 5)) return s;
        return s + '\n' + parameters.format(prefix, true);
    }

    @Override
    public String toString() {
        return algorithm.toString();
    }
}
