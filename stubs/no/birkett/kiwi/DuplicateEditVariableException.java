package no.birkett.kiwi;

/**
 * Stand-in for the kiwi constraint solver's exception of this name (own code): addEditVariable was given a variable that is already an edit variable.
 */
public class DuplicateEditVariableException extends Exception {
}
