/*
 * Callbacks that receive market busy state and per-product owned quantities.
 */
package com.sylarix.barnyarn;

public interface IMarketListener {
    public void setMarketBusy( boolean busy );
    public void setProductQuantity( String productId, int quantity );
}
