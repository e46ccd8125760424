/*
 * A frame owns its variables and every constraint it adds, but shares the solver passed in with
 * other frames. The constructor adds the fixed links and the padding links. setPaddingValues swaps
 * the four padding links, updateImplicitConstraintsForImageRatio swaps the ratio link, and reset
 * re-adds all three groups after the solver was cleared. add and remove skip constraints already
 * present or already absent, so these calls can be repeated.
 */
package com.obbevel.android.kiwi_android_components;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import no.birkett.kiwi.Constraint;
import no.birkett.kiwi.DuplicateConstraintException;
import no.birkett.kiwi.Expression;
import no.birkett.kiwi.RelationalOperator;
import no.birkett.kiwi.Solver;
import no.birkett.kiwi.Strength;
import no.birkett.kiwi.Symbolics;
import no.birkett.kiwi.Term;
import no.birkett.kiwi.UnknownConstraintException;
import no.birkett.kiwi.UnsatisfiableConstraintException;
import no.birkett.kiwi.Variable;

/**
 *  KiwiFrame
 *  - the solver variables of one view: left, top, width, height, right, bottom, centerX, centerY,
 *    the margins (the edges moved in by the view's padding), the centres within the margins, and
 *    the intrinsic width and height that the view measures for itself
 *  - implicit constraints tie them together: the edges, centres and margins follow exactly from
 *    left, top, width, height and padding, while the size only leans (at medium strength) towards
 *    the intrinsic size and, for an image, towards its width-to-height ratio
 */
public class KiwiFrame {

    /**
     * One Variable per name, made once in the constructor. getVariable accepts exactly these
     * names, with leading and trailing read as left and right.
     */
    private static final String[] VARIABLE_NAMES = {
            "left", "top", "width", "height", "right", "bottom", "centerX", "centerY",
            "leftMargin", "topMargin", "rightMargin", "bottomMargin",
            "centerXWithinMargins", "centerYWithinMargins", "intrinsicWidth", "intrinsicHeight"
    };

    private Solver mSolver;
    private HashMap<String, Variable> mVariables = new HashMap<>();
    private ArrayList<Constraint> mImplicitConstraints = new ArrayList<>();
    /**
     * Left, top, right, bottom; zero at first, so the margins start equal to the edges.
     */
    private double[] mPadding = new double[]{0, 0, 0, 0};
    /**
     * The four padding links now in the solver, kept so they can be removed when the padding
     * changes.
     */
    private Constraint[] mPaddingConstraints = new Constraint[0];
    /**
     * Null until a ratio is given; at most one ratio link is in the solver at a time.
     */
    private Constraint mRatioConstraint;

    public KiwiFrame(Solver solver) {
        mSolver = solver;
        for (String name : VARIABLE_NAMES) {
            mVariables.put(name, new Variable(name));
        }
        // Example: left 10 and width 100 give right 110 and centerX 60.
        mImplicitConstraints.add(link(Strength.REQUIRED, "right", "left", 1, "width", 1, 0));
        mImplicitConstraints.add(link(Strength.REQUIRED, "bottom", "top", 1, "height", 1, 0));
        mImplicitConstraints.add(link(Strength.REQUIRED, "centerX", "left", 1, "width", 0.5, 0));
        mImplicitConstraints.add(link(Strength.REQUIRED, "centerY", "top", 1, "height", 0.5, 0));
        // Example: with left 10, width 100, left padding 5 and right padding 15, the margins are
        // 15 and 95 and centerXWithinMargins is 55.
        mImplicitConstraints.add(link(Strength.REQUIRED, "centerXWithinMargins", "leftMargin", 0.5, "rightMargin", 0.5, 0));
        mImplicitConstraints.add(link(Strength.REQUIRED, "centerYWithinMargins", "topMargin", 0.5, "bottomMargin", 0.5, 0));
        // At medium strength the intrinsic size gives way to required and strong constraints from
        // the layout, but wins over weak ones.
        mImplicitConstraints.add(link(Strength.MEDIUM, "width", "intrinsicWidth", 1, null, 0, 0));
        mImplicitConstraints.add(link(Strength.MEDIUM, "height", "intrinsicHeight", 1, null, 0, 0));
        for (Constraint constraint : mImplicitConstraints) {
            add(constraint);
        }
        applyPadding();
    }

    public Variable getLeft() {
        return mVariables.get("left");
    }

    public Variable getTop() {
        return mVariables.get("top");
    }

    public Variable getWidth() {
        return mVariables.get("width");
    }

    public Variable getHeight() {
        return mVariables.get("height");
    }

    public Variable getIntrinsicWidth() {
        return mVariables.get("intrinsicWidth");
    }

    public Variable getIntrinsicHeight() {
        return mVariables.get("intrinsicHeight");
    }

    /**
     * leading and trailing are left and right, margins included.
     */
    public Variable getVariable(String attribute) {
        // Example: "leadingMargin" becomes "leftMargin" and "trailing" becomes "right"; any other
        // name not in VARIABLE_NAMES throws.
        Variable variable = mVariables.get(attribute.replace("leading", "left").replace("trailing", "right"));
        if (variable == null) {
            throw new RuntimeException("unknown frame attribute: " + attribute);
        }
        return variable;
    }

    /**
     * @param paddingValues left, top, right, bottom
     */
    public void setPaddingValues(double[] paddingValues) {
        // Unchanged padding costs no solver work. The array is cloned, so later writes by the
        // caller do not alter the stored padding.
        if (Arrays.equals(paddingValues, mPadding)) return;
        mPadding = paddingValues.clone();
        // The old links leave the solver before the new ones are added, so an edge never holds two
        // required paddings at once.
        for (Constraint constraint : mPaddingConstraints) {
            remove(constraint);
        }
        applyPadding();
    }

    /**
     * Replaces the width-to-height ratio the frame leans towards.
     */
    public void updateImplicitConstraintsForImageRatio(double ratio) {
        if (mRatioConstraint != null) {
            remove(mRatioConstraint);
        }
        // Leans width towards height times ratio at medium strength. Example: ratio 1.5 with
        // height 200 leans width towards 300.
        mRatioConstraint = link(Strength.MEDIUM, "width", "height", ratio, null, 0, 0);
        add(mRatioConstraint);
    }

    /**
     * Puts the frame's own constraints back into a solver that has been reset.
     */
    public void reset() {
        // The same Constraint objects are re-added, so later removals still find them in the
        // solver.
        for (Constraint constraint : mImplicitConstraints) {
            add(constraint);
        }
        for (Constraint constraint : mPaddingConstraints) {
            add(constraint);
        }
        if (mRatioConstraint != null) {
            add(mRatioConstraint);
        }
    }

    //////////////// HELPERS ////////////////

    private void applyPadding() {
        // The right and bottom links subtract the padding, so every margin edge moves inward.
        // Example: bottom 400 with bottom padding 20 gives bottomMargin 380.
        mPaddingConstraints = new Constraint[]{
                link(Strength.REQUIRED, "leftMargin", "left", 1, null, 0, mPadding[0]),
                link(Strength.REQUIRED, "topMargin", "top", 1, null, 0, mPadding[1]),
                link(Strength.REQUIRED, "rightMargin", "right", 1, null, 0, -mPadding[2]),
                link(Strength.REQUIRED, "bottomMargin", "bottom", 1, null, 0, -mPadding[3])
        };
        for (Constraint constraint : mPaddingConstraints) {
            add(constraint);
        }
    }

    /**
     * name == first * firstFactor + second * secondFactor + constant, where second may be null
     */
    private Constraint link(double strength, String name, String first, double firstFactor,
                            String second, double secondFactor, double constant) {
        // The constant joins the first variable's term; with no second variable, the link is name
        // == first * factor + constant.
        Expression right = Symbolics.add(variable(first, firstFactor), new Expression(constant));
        if (second != null) {
            right = Symbolics.add(right, variable(second, secondFactor));
        }
        // Written as name minus the right side, related to zero, which is the form the solver's
        // Constraint takes.
        return new Constraint(Symbolics.subtract(variable(name, 1), right), RelationalOperator.OP_EQ, strength);
    }

    private Expression variable(String name, double factor) {
        return Symbolics.multiply(new Expression(new Term(mVariables.get(name))), new Expression(factor));
    }

    private void add(Constraint constraint) {
        // A constraint already in the solver is skipped, so reset can run even when some
        // constraints were never removed.
        if (mSolver.hasConstraint(constraint)) return;
        try {
            mSolver.addConstraint(constraint);
        } catch (DuplicateConstraintException | UnsatisfiableConstraintException e) {
            // a new padding can clash with required constraints written against the old one
            e.printStackTrace();
        }
    }

    private void remove(Constraint constraint) {
        // A constraint not in the solver is skipped, so removing twice, or removing one whose add
        // was rejected above, does nothing.
        if (!mSolver.hasConstraint(constraint)) return;
        try {
            mSolver.removeConstraint(constraint);
        } catch (UnknownConstraintException e) {
            e.printStackTrace();
        }
    }
}
