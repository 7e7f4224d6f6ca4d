/*
 * Holds a single integer field, androidMinVer, with no other state.
 */
package com.obravex.checkout.api.items;

public class CheckUpdateItem {
    public int androidMinVer;
}
