/*
 * Declares what a layout driven by constraint strings must supply: the container that owns the
 * named constants, the values of the top and bottom layout guide lengths, and a way to register
 * constraints under the constant they depend on.
 */
package com.obbevel.android.kiwi_android_components;

/**
 * A layout whose children are placed by constraint strings. It answers the named constants those
 * strings may use, and keeps the constraints built from them so they can be parsed again when a
 * constant changes.
 */
public interface KiwiLayout {

    /**
     * The outermost layout of the tree, which owns the constants.
     */
    KiwiLayout getKiwiContainerView();

    double getConstantValueForTopLayoutGuideLength();

    double getConstantValueForBottomLayoutGuideLength();

    /**
     * Constraints are registered by constant name, so every constraint that used that constant can
     * be found again later.
     */
    void storeConstantConstraints(String constantName, KiwiConstraintMappingStructure constraintConstructor);
}
