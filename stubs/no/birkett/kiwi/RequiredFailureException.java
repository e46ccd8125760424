package no.birkett.kiwi;

/**
 * Stand-in for the kiwi constraint solver's exception of this name (own code): An edit variable cannot be required: its suggested values must be able to give way.
 */
public class RequiredFailureException extends Exception {
}
