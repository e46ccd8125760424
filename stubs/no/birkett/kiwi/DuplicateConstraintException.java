package no.birkett.kiwi;

/**
 * Stand-in for the kiwi constraint solver's exception of this name (own code): addConstraint was given a constraint the solver already holds.
 */
public class DuplicateConstraintException extends Exception {
}
