/*
 * Result of a value update: the change applied, the resulting value and a time string.
 */
package com.obravex.checkout.api;

public class UpdateReturnItem {
    public double updateValue;

    public double finalValue;

    public String time;
}
