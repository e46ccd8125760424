package no.birkett.kiwi;

/**
 * Stand-in for the kiwi constraint solver's exception of this name (own code): A required constraint conflicts with the required constraints already held.
 */
public class UnsatisfiableConstraintException extends Exception {
}
