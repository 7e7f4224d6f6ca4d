/*
 * Upload response adding a type and a hex string to the base code and message.
 */
package com.obravex.checkout.api.items;

public class UploadImageItem extends BaseResponseItem {

    public String type;
    public String hex;

}
