// Stand-in for com.pixind.core.inappbilling.InAppBilling (the maker's app framework, not served):
// what the app tells the billing helper (its products) and hears from it (inventory, purchases).
package com.pixind.core.inappbilling;

import com.pixind.core.iabhelper.Inventory;

import java.util.List;

public interface InAppBilling {
  List<String> getInAppProducts();

  void synchronizeInventory(Inventory inventory);

  void updateUserPurchases(Inventory inventory);

  void purchased(String sku);
}
