/*
 * Callback receiving an item name together with its updated data object.
 */
package com.belvevia.Babylon.service;

public interface DataListener {
    void OnDataUpdated(String itemName, Object data);
}
