package com.sylarix.barnyarn;

/**
 * Store billing abstraction; results are reported asynchronously through IMarketListener.
 */
public interface IMarket
{
    public void RegisterProduct(String id);
    public void UpdateProductsOwned();
    public void PurchaseProduct(String id);
    public void ConsumeProduct(String id);

    // true while a market operation is in progress
    public boolean IsBusy();

    // ownership count for multi-buy products, e.g  for pack of coins=50
    public int GetOwnedQuantity(String id);

    public void Disconnect();
}
