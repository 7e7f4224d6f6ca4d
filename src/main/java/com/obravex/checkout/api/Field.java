/*
 * Serializable key, label and value, where value is an Object of any runtime type.
 */
package com.obravex.checkout.api;

import java.io.Serializable;

public class Field implements Serializable{
    private static final long serialVersionUID = 1L;

    public String key;
    public String label;
    public Object value;
}
