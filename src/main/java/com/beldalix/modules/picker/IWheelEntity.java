package com.beldalix.modules.picker;

/**
 * Wheel view interface, use it when your data is the customer bean type
 *
 */
public interface IWheelEntity {

    /**
     * Returns the text shown for this item's row in the wheel.
     */
    String getWheelText();
}
