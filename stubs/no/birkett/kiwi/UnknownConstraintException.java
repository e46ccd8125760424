package no.birkett.kiwi;

/**
 * Stand-in for the kiwi constraint solver's exception of this name (own code): removeConstraint was given a constraint the solver does not hold.
 */
public class UnknownConstraintException extends Exception {
}
