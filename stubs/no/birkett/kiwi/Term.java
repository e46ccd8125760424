package no.birkett.kiwi;

/**
 * Stand-in for the kiwi constraint solver's term (own code): a variable times a coefficient.
 */
public class Term {
    final Variable variable;
    final double coefficient;

    public Term(Variable variable) {
        this(variable, 1.0);
    }

    /**
     * Package-private here; public in kiwi-java.
     */
    Term(Variable variable, double coefficient) {
        this.variable = variable;
        this.coefficient = coefficient;
    }
}
