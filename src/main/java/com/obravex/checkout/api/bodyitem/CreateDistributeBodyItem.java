/*
 * Distribution request body carrying images, field values and a 2D barcode message.
 */
package com.obravex.checkout.api.bodyitem;

import com.obravex.checkout.api.Field;

import java.util.List;

public class CreateDistributeBodyItem {

    public List<ImageItem> images;

    public List<Field> fields;

    public String barcode2DMessage;

    /**
     * Non-static inner class, so constructing one needs an enclosing body instance.
     */
    public class ImageItem {
        public String hex;
        public String type;

        public final static String THUMBNAIL = "thumbnail";
    }
}
