package com.obbevel.android.aodlib.Interfaces;

/**
 * The interface Aod layout top guide length provider.
 */
public interface AODLayoutTopGuideLengthProvider {
    /**
     * Gets layout top guide length of this provider.
     *
     * @return top guide length
     */
    int getLayoutTopGuideLength();
}
