/*
 * Callback interface notified with the MovieButton that received a tap.
 */
package com.sylarix.barnyarn;

//-------------------------
// ImageButtonTapListener interface.
//-------------------------
interface ImageButtonTapListener {
    public void onImageButtonTap(MovieButton button);
}
