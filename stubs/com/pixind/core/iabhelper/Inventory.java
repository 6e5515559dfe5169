// Stand-in for com.pixind.core.iabhelper.Inventory (the maker's app framework, not served):
// the products the user owns.
package com.pixind.core.iabhelper;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class Inventory {
  private final Set<String> purchases;

  public Inventory(Collection<String> purchases) {
    this.purchases = new HashSet<String>(purchases);
  }

  public boolean hasPurchase(String sku) {
    return purchases.contains(sku);
  }
}
