// Stand-in for the Adform tracking SDK's order: the numbered system values of a track point.
package com.adform.adformtrackingsdk.entities;

import java.util.HashMap;
import java.util.Map;

public class Order {

    private final Map<Integer, String> mSystemValues = new HashMap<>();

    public void addSystemValue(int number, String value) {
        mSystemValues.put(number, value);
    }

    public String getSystemValue(int number) {
        return mSystemValues.get(number);
    }
}
