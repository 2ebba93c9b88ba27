package com.garmeren.module.sat;

/**
 * Answer statistics of one SAT question (sat/stats); Gson fills the fields by their JSON keys.
 * itemId stays null when the question has no statistics.
 */
public class SatStats {
    private String itemId;
    private int numTotalResponses;
    private int numCorrectResponses;

    public String getItemId() {
        return itemId;
    }

    public int getNumTotalResponses() {
        return numTotalResponses;
    }

    public int getNumCorrectResponses() {
        return numCorrectResponses;
    }
}
