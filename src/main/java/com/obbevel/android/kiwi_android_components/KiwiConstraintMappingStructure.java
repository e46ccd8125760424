/*
 * Holds, with no setters, a constraint string and the constraint built from it.
 * KiwiConstraintParser makes one for each constraint that uses a layout constant, so the layout
 * can remove that constraint and parse the string again.
 */
package com.obbevel.android.kiwi_android_components;

import no.birkett.kiwi.Constraint;

/**
 * A constraint string and the constraint last built from it.
 */
public class KiwiConstraintMappingStructure {

    private String mStringConstraint;
    private Constraint mKiwiConstraint;

    public KiwiConstraintMappingStructure(String stringConstraint, Constraint kiwiConstraint) {
        mStringConstraint = stringConstraint;
        mKiwiConstraint = kiwiConstraint;
    }

    public String getStringConstraint() {
        return mStringConstraint;
    }

    public Constraint getKiwiConstraint() {
        return mKiwiConstraint;
    }
}
