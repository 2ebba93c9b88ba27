package com.garmeren.module.sat;

import java.util.List;

/**
 * One SAT question as the question bank (sat/search) returns it; Gson fills the fields by their
 * JSON keys. Texts are HTML.
 */
public class SatSubject {
    /**
     * Key of the question's statistics (sat/stats).
     */
    public String item_id;
    /**
     * "Reading", "Writing and Language" or "Math".
     */
    public String section;
    /**
     * For Math: "Math with Calculator" or "Math without Calculator".
     */
    public String sub_section;
    /**
     * "Easy", "Medium" or "Hard".
     */
    public String difficulty;
    public String prompt;
    public String body;
    public Passage passage;
    /**
     * The answer key; may be absent.
     */
    public Answer answer;

    public static class Passage {
        public String attribution;
        public String body;
    }

    public static class Answer {
        /**
         * "Numeric Input" for a typed answer, anything else for a choice among A to D.
         */
        public String stype;
        public List<Value> values;
    }

    public static class Value {
        /**
         * The right number; for a choice question the number of the right choice (1 = A).
         */
        public double value;
        public String rationale;

        public double getValue() {
            return value;
        }

        public String getRationale() {
            return rationale;
        }
    }
}
