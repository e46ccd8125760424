package no.birkett.kiwi;

/**
 * Stand-in for the kiwi constraint solver's strengths (own code). A non-required strength is the
 * weight of a constraint's error, each level a thousand times the one below, so one pixel of a
 * stronger constraint outweighs hundreds of pixels of weaker ones. REQUIRED and above must hold
 * exactly. FAKE_REQUIRED is the strongest weight that may still give way, the one edit
 * variables use, since an edit variable cannot be required.
 */
public class Strength {
    public static final double WEAK = 1.0;
    public static final double MEDIUM = 1.0e3;
    public static final double STRONG = 1.0e6;
    public static final double FAKE_REQUIRED = 1.0e8;
    /**
     * Real kiwi-java builds REQUIRED as create(1000.0, 1000.0, 1000.0), not 1.0e9.
     */
    public static final double REQUIRED = 1.0e9;
}
