package no.birkett.kiwi;

/**
 * Stand-in for the kiwi constraint solver's exception of this name (own code): suggestValue was given a variable that is not an edit variable.
 */
public class UnknownEditVariableException extends Exception {
}
