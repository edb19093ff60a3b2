package com.quavonix.adapters;

/**
 * Marker for the object that keeps the subviews of one list row. SectionedListAdapter stores it
 * as the row view's tag, so a recycled row is bound again without looking its subviews up.
 */
public interface CellHolder {
}
