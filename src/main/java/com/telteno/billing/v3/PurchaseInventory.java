package com.telteno.billing.v3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Holds the purchases known to the billing helper.  */
public final class PurchaseInventory
{
    /** Constructs a new, empty inventory.  */
    PurchaseInventory()
    {
        purchasesByKey = new HashMap< String, Purchase >();
        purchasesByToken = new HashMap< String, Purchase >();
        skuDetails = new ArrayList< SkuDetails >();
    }
    
    /**
     * Gets all purchase items of the inventory.  
     * @return a List of Purchase objects
     */
    public final List< Purchase > getAllPurchases()
    {
        // Reads purchasesByKey and returns a new list, so changing the list leaves the inventory
        // unchanged.
        return new ArrayList< Purchase >( purchasesByKey.values() );
    }
    
    /**
     * Gets the SKUs of the purchases of the given type.  
     * @param purchaseType a String value that represents the purchase type
     * @return a list of SKU strings
     */
    final List< String > getSkusByType( String purchaseType ) 
    {
        List< String > skus = new ArrayList<String>();
        // Reads purchasesByToken, not purchasesByKey, so a purchase held in only one map appears
        // in only one of these methods. Two tokens with the same sku give that sku twice. If
        // nothing matches, the list is empty.
        for ( Purchase purchase : purchasesByToken.values() )
        {
            if ( purchase.itemType.equals( purchaseType ) )
                skus.add( purchase.sku );
        }
        
        return skus;
    }
    
    /**
     * Gets the details of the products offered for sale.
     * @return a list of SkuDetails objects
     */
    public final List< SkuDetails > getSkus()
    {
        return skuDetails;
    }
    
    /** A Map of the Purchase objects.  */
    Map< String, Purchase > purchasesByKey;
    
    /** A Map of the Purchase objects whose types are queried by getSkusByType.  */
    Map< String, Purchase > purchasesByToken;
    
    /** The details of the products offered for sale.  */
    final List< SkuDetails > skuDetails;
}
