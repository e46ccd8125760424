/*
 * Builds jparsec parsers that read the right-hand side of a constraint, of the form
 * "view.attribute * factor + constant", and turns the parsed parts into a Kiwi expression. The
 * operand parser rewrites "super" references to "container" and maps leading/trailing to
 * left/right. The multiplier and constant parsers each yield a three-slot array holding the
 * operator text, the raw value, and either "constant" or the identifier itself.
 * cassowaryExpressionParser joins the three optional parts, passes them to parseExpression, and
 * hands the raw parts to KiwiConstraintParser.addExpressionToCache under the whole expression
 * string. parseExpression resolves names through a KiwiVariableResolver and converts numeric
 * constants from dp to pixels.
 */
package com.obbevel.android.kiwi_android_components;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;

import no.birkett.kiwi.Expression;
import no.birkett.kiwi.Symbolics;
import no.birkett.kiwi.Term;

import org.codehaus.jparsec.Parser;
import org.codehaus.jparsec.Scanners;
import org.codehaus.jparsec.functors.Map2;
import org.codehaus.jparsec.functors.Map3;

import static org.codehaus.jparsec.Parsers.or;
import static org.codehaus.jparsec.Parsers.sequence;
import static org.codehaus.jparsec.Scanners.string;

/**
 * Parsers to parse constraint strings
 */
public class KiwiParsers {
    /**
     * Matches zero or more plain spaces, not tabs, and returns the consumed text; because many()
     * accepts zero repetitions, this parser never fails and can be used freely as optional
     * padding.
     */
    private static final Parser<String> whiteSpace() {
        return string(" ").many().source();
    }

    /**
     * Consumes a period with optional spaces on either side; its value is discarded by callers,
     * which only need the input to move past the separator.
     */
    private static final Parser<String> dot() {
        return whiteSpace().followedBy(string(".")).followedBy(whiteSpace());
    }

    /**
     * Attribute names accepted after the dot on a constrained view; no name here is a prefix of
     * another, so the order of alternatives does not change which one matches.
     */
    private static final Parser<String> cassowaryAttributesForLeftOperand() {
        return whiteSpace().next(or(
                string("top"),
                string("bottom"),
                string("left"),
                string("right"),
                string("leading"),
                string("trailing"),
                string("width"),
                string("height"),
                string("centerX"),
                string("centerY")
        )).source().followedBy(whiteSpace());
    }

    /**
     * Longer names must come before their prefixes, for example "leftMargin" before "left" and
     * "centerXWithinMargins" before "centerX", because or() commits to the first alternative that
     * succeeds and a shorter match would leave the suffix unconsumed.
     */
    private static final Parser<String> cassowaryAttributesForRightOperand() {
        return whiteSpace().next(or(
                string("leftMargin"),
                string("rightMargin"),
                string("topMargin"),
                string("bottomMargin"),
                string("leadingMargin"),
                string("trailingMargin"),
                string("bottom"),
                string("left"),
                string("right"),
                string("top"),
                string("leading"),
                string("trailing"),
                string("width"),
                string("height"),
                string("centerXWithinMargins"),
                string("centerYWithinMargins"),
                string("centerX"),
                string("centerY"),
                string("intrinsicHeight")

        )).source().followedBy(whiteSpace());
    }


    /**
     * Joins the identifier and attribute with a dot, so "button1 . width" yields "button1.width";
     * the dot parser swallows the spaces around the period.
     */
    static final Parser<String> cassowaryLeftOperand() {
        return sequence(
                Scanners.IDENTIFIER.followedBy(dot()),
                cassowaryAttributesForLeftOperand(),
                new Map2<String, String, String>() {
                    @Override
                    public String map(String string, String string2) {
                        return string + "." + string2;
                    }
                }
        );



    }

    private static final Parser<String> cassowaryRightOperand() {
        return sequence(
                Scanners.IDENTIFIER.followedBy(dot()),
                cassowaryAttributesForRightOperand(),
                new Map2<String, String, String>() {
                    @Override
                    public String map(String string, String string2) {
                        // References to the parent view are renamed to "container", and margin and
                        // edge synonyms are folded, so "super.leadingMargin" becomes
                        // "container.leftMargin" and "super.trailing" becomes "container.right";
                        // attributes with no branch of their own, such as "super.width", keep
                        // their name and become "container.width".
                        if (string.equals("super")) {
                            if (string2.equals("leftMargin") || string2.equals("leadingMargin")) {
                                string2 = "leftMargin";
                                string = "container";
                            }
                            else if (string2.equals("topMargin")){
                                string2 = "topMargin";
                                string = "container";
                            }
                            else if (string2.equals("bottomMargin")){
                                string2 = "bottomMargin";
                                string = "container";
                            }
                            else if (string2.equals("rightMargin")  || string2.equals("trailingMargin")){
                                string2 = "rightMargin";
                                string = "container";
                            }
                            else if (string2.equals("left") || string2.equals("leading")){
                                string2 = "left";
                                string = "container";
                            }
                            else if (string2.equals("right") || string2.equals("trailing")){
                                string2 = "right";
                                string = "container";
                            }
                            else if (string2.equals("top")){
                                string2 = "top";
                                string = "container";
                            }
                            else if (string2.equals("bottom")){
                                string2 = "bottom";
                                string = "container";
                            } else {
                                string = "container";
                            }
                        }

                        // The same leading/trailing folding applies to any other view, so
                        // "label.trailing" becomes "label.right".
                        if (string2.equals("leading")) {
                            string2 = "left";
                        }
                        else if(string2.equals("trailing")) {
                            string2 = "right";
                        }
                        return string + "." + string2;

                    }
                }
        );
    }

    /**
     * Produces {operator, value, kind}: "* 2" gives ["*", "2", "constant"], while "/ scale" gives
     * ["/", "scale", "scale"], because the third slot holds the identifier whenever the value is
     * not an optionally signed integer or decimal.
     */
    private static final Parser<String[]> cassowaryMultiplier() {
        return sequence(
                whiteSpace().next(
                        string("*").or(string("/"))
                ).source().followedBy(whiteSpace()),
                whiteSpace().next(
                        Scanners.DECIMAL.or(Scanners.IDENTIFIER)
                ).followedBy(whiteSpace()),
                new Map2<String, String, String[]>() {
                    @Override
                    public String[] map(String string, String value) {
                        String[] multiplier = new String[3];
                        multiplier[2] = "constant";

                        // see if value is variable or constant
                        if (!value.matches("-?\\d+(\\.\\d+)?")) {

                            // we might be dealing with a variable
                            multiplier[2] = value;
                        }

                        multiplier[0] = string;
                        multiplier[1] = value;
                        return multiplier;
                    }
                });
    }


    /**
     * Same array layout as the multiplier, but the sign is optional; with no sign, slot 0 holds
     * only whatever text was matched, which is neither "+" nor "-", and parseExpression treats
     * that case differently depending on whether an operand came first.
     */
    private static final Parser<String[]> cassowaryConstant() {
        return sequence(
                whiteSpace().next(
                        string("+").or(string("-"))
                ).optional().source().followedBy(whiteSpace()),
                whiteSpace().next(
                        Scanners.DECIMAL.or(Scanners.IDENTIFIER)
                ).followedBy(whiteSpace()),

                new Map2<String, String, String[]>() {
                    @Override
                    public String[] map(String string, String value) {
                        String[] constant = new String[3];
                        constant[2] = "constant";

                        // see if value is variable or constant
                        if (!value.matches("-?\\d+(\\.\\d+)?")) {

                            // we might be dealing with a variable
                            constant[2] = value;
                        }

                        constant[0] = string;
                        constant[1] = value;
                        return constant;
                    }
                });
    }

    /**
     * build expression parser
     */
    public static final Parser<KiwiExpression> cassowaryExpressionParser(
            final KiwiVariableResolver variableResolver,
            final View superView,
            final String expressionString
    ) {
        // All three parts are optional, so this parser succeeds even on empty input and then
        // yields a KiwiExpression whose expression field is still null.
        return sequence(
                cassowaryRightOperand().optional(),
                cassowaryMultiplier().optional(),
                cassowaryConstant().optional(),
                new Map3<String, String[], String[], KiwiExpression>() {
                    @Override
                    public KiwiExpression map(String right, String[] multiplier, String[] constant) {
                        KiwiExpression kiwiExpression = parseExpression(variableResolver, superView, right, multiplier, constant);
                        // The raw parsed parts are cached after the expression is built, so the
                        // same string can later be turned into an expression by calling
                        // parseExpression directly without parsing it again.
                        KiwiConstraintParser.addExpressionToCache(expressionString, new Object[]{right, multiplier, constant});
                        return kiwiExpression;
                    }
                }
        );
    }

    public static KiwiExpression parseExpression(KiwiVariableResolver variableResolver, View superView, String right, String[] multiplier, String[] constant) {
        KiwiExpression kiwiExpression = new KiwiExpression();

        // right operand
        if (right != null) {
            // resolveConstant returns null for anything that Double.parseDouble rejects, and in
            // that case the operand is resolved to a solver variable and wrapped in a single-term
            // expression.
            kiwiExpression.expression = variableResolver.resolveConstant(right);
            if (kiwiExpression.expression == null)
                kiwiExpression.expression = new Expression(new Term(variableResolver.resolveVariable(right, superView)));
        }

        if (multiplier != null) {
            Expression multiplierExpression;
            if (multiplier[2].equals("constant")) {
                // A numeric factor is used as-is, without the dp-to-pixel conversion applied to
                // constants below.
                multiplierExpression = new Expression(Double.parseDouble(multiplier[1]));
            } else {
                multiplierExpression = new Expression(new Term(variableResolver.resolveVariable(multiplier[1], superView)));
            }
            if (multiplier[0].equals("*")) {
                kiwiExpression.expression = Symbolics.multiply(kiwiExpression.expression, multiplierExpression);
            } else if (multiplier[0].equals("/")) {
                kiwiExpression.expression = Symbolics.divide(kiwiExpression.expression, multiplierExpression);
            }
        }

        if (constant != null) {
            Expression constantExpression;

            if (constant[2].equals("constant")) {
                // Numeric constants are in dp; for example, "+ 8" on a 320 dpi screen becomes 8 *
                // (320 / 160) = 16 pixels.
                constantExpression = new Expression(dpToPixel((float) Double.parseDouble(constant[1])));
            } else {
                // A named constant gets a real value only when it is "topLayoutGuideLength" and
                // the superview is a KiwiLayout; any other name falls through to a constant of 0.
                double constantValue = 0.0;

                if (superView instanceof KiwiLayout && constant[2].equals("topLayoutGuideLength")) {
                    constantValue = ((KiwiLayout) superView).getKiwiContainerView().getConstantValueForTopLayoutGuideLength();
                    // Records the name so that later code can tell this term came from the layout
                    // guide and not from a literal.
                    kiwiExpression.specialConstantName = constant[2];
                }
                constantExpression = new Expression(constantValue);
            }

            // With an operand present, only an explicit "+" or "-" combines the constant into the
            // expression.
            if (kiwiExpression.expression != null) {

                // add constant to expression
                if (constant[0].equals("+")) {
                    kiwiExpression.expression = Symbolics.add(kiwiExpression.expression, constantExpression);
                } else if (constant[0].equals("-")) {
                    kiwiExpression.expression = Symbolics.subtract(kiwiExpression.expression, constantExpression);
                }
            }
            else {
                // With no operand, the constant stands alone; for example, "- 8" at 320 dpi gives
                // an expression of -16.
                if (constant[0].equals("-")){

                    // negative constant
                    kiwiExpression.expression = Symbolics.negate(constantExpression);
                } else {
                    kiwiExpression.expression = constantExpression;
                }
            }
        }

        return kiwiExpression;
    }

    // Converting DP to Pixel:
    public static int dpToPixel(float dp) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return (int) px;
    }

}
