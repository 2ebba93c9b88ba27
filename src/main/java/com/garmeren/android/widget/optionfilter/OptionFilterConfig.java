/*
 * Holds one filter's index, key, option labels and chosen option position.
 */
package com.garmeren.android.widget.optionfilter;

public class OptionFilterConfig {
    public Integer index;
    public String key;
    public Integer selected = 0;
    public String[] values;
}
