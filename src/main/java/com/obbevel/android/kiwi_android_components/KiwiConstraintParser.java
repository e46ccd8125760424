/*
 * parseConstraint splits the string into the left operand, the operator, the text up to '@' and an
 * optional strength. It resolves the left operand through the variable resolver and constrains
 * left minus right against the operator. The right side comes from a fresh KiwiParsers parse or,
 * when addExpressionToCache has stored parts for that exact trimmed text, from
 * KiwiParsers.parseExpression on those parts. An expression that uses a layout constant needs
 * superView to be a KiwiLayout, or the cast throws ClassCastException.
 */
package com.obbevel.android.kiwi_android_components;

import android.view.View;

import com.obbevel.android.aodlib.Helpers.AODParsers;

import java.util.HashMap;

import no.birkett.kiwi.Constraint;
import no.birkett.kiwi.Expression;
import no.birkett.kiwi.RelationalOperator;
import no.birkett.kiwi.Strength;
import no.birkett.kiwi.Symbolics;
import no.birkett.kiwi.Term;

import org.codehaus.jparsec.Parser;
import org.codehaus.jparsec.Parsers;
import org.codehaus.jparsec.Scanners;
import org.codehaus.jparsec.functors.Tuple4;

/**
 *  KiwiConstraintParser
 *  - turns "view.attribute OPERATOR expression [@strength]" into a solver Constraint, for example
 *    "errorMessageView.top = super.top + 500 @weak" or "a.bottom <= super.bottom - 5"
 *  - operator and strength are AODParsers' constraint parsers; a constraint without a strength
 *    is required
 *  - the expression is parsed by KiwiParsers, which hands back its parsed parts for the cache
 *    here, so an expression text already seen is rebuilt without parsing it again
 */
public class KiwiConstraintParser {

    /**
     * Keyed by the trimmed right-hand text. The stored parts go back to parseExpression as one
     * String and two String arrays, in that order. A single static map serves every layout.
     */
    private static final HashMap<String, Object[]> sExpressionCache = new HashMap<>();

    /**
     * The right side is everything up to the first '@', so an '@' can only begin the strength.
     */
    private static final Parser<Tuple4<String, RelationalOperator, String, Double>> sConstraintParser = Parsers.tuple(
            KiwiParsers.cassowaryLeftOperand(),
            AODParsers.cassowaryConstraintOperator(),
            Scanners.notChar('@').many().source(),
            AODParsers.cassowaryStrength().optional());

    public static Constraint parseConstraint(String constraintString, KiwiVariableResolver variableResolver, View superView) {
        // parse throws when the text does not match the whole grammar.
        Tuple4<String, RelationalOperator, String, Double> parts = sConstraintParser.parse(constraintString);
        // Trimmed so that spacing around the expression does not make separate cache entries.
        String expressionString = parts.c.trim();

        KiwiExpression right;
        Object[] cached = sExpressionCache.get(expressionString);
        if (cached != null) {
            right = KiwiParsers.parseExpression(variableResolver, superView,
                    (String) cached[0], (String[]) cached[1], (String[]) cached[2]);
        } else {
            right = KiwiParsers.cassowaryExpressionParser(variableResolver, superView, expressionString).parse(expressionString);
        }
        if (right.expression == null) {
            throw new RuntimeException("constraint without a right side: " + constraintString);
        }

        Expression left = new Expression(new Term(variableResolver.resolveVariable(parts.a, superView)));
        // Example: "a.bottom <= super.bottom - 5" becomes a.bottom - (super.bottom - 5) <= 0 at
        // required strength.
        Constraint constraint = new Constraint(Symbolics.subtract(left, right.expression), parts.b,
                parts.d == null ? Strength.REQUIRED : parts.d);

        // kept by the layout, which parses the string again when the constant changes
        if (right.specialConstantName != null) {
            ((KiwiLayout) superView).storeConstantConstraints(right.specialConstantName,
                    new KiwiConstraintMappingStructure(constraintString, constraint));
        }
        return constraint;
    }

    /**
     * Called with the parts a parse produced; a later entry for the same text replaces the earlier
     * one.
     */
    public static void addExpressionToCache(String expressionString, Object[] parsedParts) {
        sExpressionCache.put(expressionString, parsedParts);
    }
}
