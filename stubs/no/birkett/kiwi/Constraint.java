package no.birkett.kiwi;

/**
 * Stand-in for the kiwi constraint solver's constraint (own code): expression OP 0 at a strength.
 * Two constraints are the same only if they are the same object.
 */
public class Constraint {
    final Expression expression;
    final RelationalOperator operator;
    final double strength;

    public Constraint(Expression expression, RelationalOperator operator, double strength) {
        // Stored as given; kiwi reduces terms, clips strength.
        this.expression = expression;
        this.operator = operator;
        this.strength = strength;
    }
}
