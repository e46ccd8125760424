/*
 * A plain holder that KiwiParsers fills; specialConstantName stays null when no layout constant is
 * used.
 */
package com.obbevel.android.kiwi_android_components;

import no.birkett.kiwi.Expression;

/**
 * The right side of a constraint string, with the name of the layout constant it used, if any.
 */
public class KiwiExpression {
    public Expression expression;
    public String specialConstantName;
}
