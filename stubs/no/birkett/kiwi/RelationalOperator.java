package no.birkett.kiwi;

/**
 * Stand-in for the kiwi constraint solver's relation (own code): a constraint says that its
 * expression is less than or equal to, greater than or equal to, or equal to zero.
 */
public enum RelationalOperator {
    OP_LE,
    OP_GE,
    OP_EQ
}
