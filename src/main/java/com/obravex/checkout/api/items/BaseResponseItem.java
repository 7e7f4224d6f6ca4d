/*
 * Base for response objects: a numeric responseCode that starts at zero, plus message text.
 */
package com.obravex.checkout.api.items;

import java.io.Serializable;

public class BaseResponseItem implements Serializable {

    public int responseCode = 0;
    public String message;
}
