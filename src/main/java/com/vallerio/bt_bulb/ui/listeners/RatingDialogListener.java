package com.vallerio.bt_bulb.ui.listeners;

/**
 * Implemented by the screen that shows the rating prompt; nothing calls a member of it.
 */
public interface RatingDialogListener {
}
