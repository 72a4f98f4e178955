package com.welrerio.richmessage.ui;

/**
 * A view that shows one slide of a message: the contract that AdaptableSlideViewInterface extends.
 */
public interface SlideViewInterface extends ViewInterface {
}
