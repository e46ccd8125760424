package com.obbevel.android.kiwi_android_components;

import android.view.View;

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
import org.codehaus.jparsec.functors.Map;
import org.codehaus.jparsec.functors.Tuple4;

import static org.codehaus.jparsec.Scanners.string;

/**
 *  KiwiConstraintParser
 *  - turns "view.attribute OPERATOR expression [@strength]" into a solver Constraint, for example
 *    "errorMessageView.top = super.top + 500 @weak" or "a.bottom <= super.bottom - 5"
 *  - operators: "=" and "==" (equal), "<=" and "<" (at most), ">=" and ">" (at least)
 *  - strengths: @weak, @medium, @strong; a constraint without one is required
 *  - the expression is parsed by KiwiParsers, which hands back its parsed parts for the cache
 *    here, so an expression text already seen is rebuilt without parsing it again
 */
public class KiwiConstraintParser {

    private static final HashMap<String, Object[]> sExpressionCache = new HashMap<>();

    private static final Parser<Tuple4<String, RelationalOperator, String, Double>> sConstraintParser = Parsers.tuple(
            KiwiParsers.cassowaryLeftOperand(),
            operator(),
            Scanners.notChar('@').many().source(),
            strength().optional());

    public static Constraint parseConstraint(String constraintString, KiwiVariableResolver variableResolver, View superView) {
        Tuple4<String, RelationalOperator, String, Double> parts = sConstraintParser.parse(constraintString);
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
        Constraint constraint = new Constraint(Symbolics.subtract(left, right.expression), parts.b,
                parts.d == null ? Strength.REQUIRED : parts.d);

        // kept by the layout, which parses the string again when the constant changes
        if (right.specialConstantName != null) {
            ((KiwiLayout) superView).storeConstantConstraints(right.specialConstantName,
                    new KiwiConstraintMappingStructure(constraintString, constraint));
        }
        return constraint;
    }

    public static void addExpressionToCache(String expressionString, Object[] parsedParts) {
        sExpressionCache.put(expressionString, parsedParts);
    }

    /**
     * The first alternative that matches wins, so "==", "<=" and ">=" come before "=", "<", ">".
     */
    private static Parser<RelationalOperator> operator() {
        return string("==").or(string("<=")).or(string(">=")).or(string("=")).or(string("<")).or(string(">"))
                .source().followedBy(string(" ").many()).map(new Map<String, RelationalOperator>() {
                    @Override
                    public RelationalOperator map(String operator) {
                        if (operator.startsWith("<")) {
                            return RelationalOperator.OP_LE;
                        } else if (operator.startsWith(">")) {
                            return RelationalOperator.OP_GE;
                        }
                        return RelationalOperator.OP_EQ;
                    }
                });
    }

    private static Parser<Double> strength() {
        return string("@").next(string(" ").many()).next(
                string("weak").or(string("medium")).or(string("strong")).source()
        ).followedBy(string(" ").many()).map(new Map<String, Double>() {
            @Override
            public Double map(String strength) {
                if (strength.equals("weak")) {
                    return Strength.WEAK;
                } else if (strength.equals("medium")) {
                    return Strength.MEDIUM;
                }
                return Strength.STRONG;
            }
        });
    }
}
