package no.birkett.kiwi;

/**
 * Stand-in for the kiwi constraint solver's variable (own code): a named value that
 * Solver.updateVariables writes.
 */
public class Variable {
    private final String name;
    /**
     * Kiwi-java writes it through public setValue.
     */
    double value;

    public Variable(String name) {
        this.name = name;
    }

    public double getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + " = " + value;
    }
}
