// Stand-in for the Adform tracking SDK's order: the numbered system values of a track point.
package com.adform.adformtrackingsdk.entities;

public class Order {

    /**
     * Values are dropped here.
     */
    public void addSystemValue(int number, String value) {
    }
}
