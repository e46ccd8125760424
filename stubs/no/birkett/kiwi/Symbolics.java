package no.birkett.kiwi;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the kiwi constraint solver's expression arithmetic (own code). Products and
 * quotients must stay linear: one side of a product, and the divisor, must be a plain number,
 * otherwise an IllegalArgumentException is thrown.
 */
public class Symbolics {

    public static Expression add(Expression first, Expression second) {
        List<Term> terms = new ArrayList<>(first.terms);
        terms.addAll(second.terms);
        return new Expression(terms, first.constant + second.constant);
    }

    public static Expression subtract(Expression first, Expression second) {
        return add(first, negate(second));
    }

    public static Expression negate(Expression expression) {
        return scale(expression, -1.0);
    }

    public static Expression multiply(Expression first, Expression second) {
        if (first.terms.isEmpty()) {
            return scale(second, first.constant);
        }
        if (second.terms.isEmpty()) {
            return scale(first, second.constant);
        }
        // Real kiwi-java throws NonlinearExpressionException here and in divide, not
        // IllegalArgumentException.
        throw new IllegalArgumentException("the product of two variables is not linear");
    }

    public static Expression divide(Expression first, Expression second) {
        if (!second.terms.isEmpty()) {
            throw new IllegalArgumentException("dividing by a variable is not linear");
        }
        return scale(first, 1.0 / second.constant);
    }

    private static Expression scale(Expression expression, double factor) {
        List<Term> terms = new ArrayList<>();
        for (Term term : expression.terms) {
            terms.add(new Term(term.variable, term.coefficient * factor));
        }
        return new Expression(terms, expression.constant * factor);
    }
}
