package no.birkett.kiwi;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the kiwi constraint solver's linear expression (own code): a sum of terms plus a
 * constant. Symbolics builds new ones; an expression never changes.
 */
public class Expression {
    final List<Term> terms;
    final double constant;

    public Expression(Term term) {
        // Unlike kiwi's ArrayList, this list cannot be changed.
        this(Collections.singletonList(term), 0.0);
    }

    public Expression(double constant) {
        this(Collections.<Term>emptyList(), constant);
    }

    Expression(List<Term> terms, double constant) {
        this.terms = terms;
        this.constant = constant;
    }
}
