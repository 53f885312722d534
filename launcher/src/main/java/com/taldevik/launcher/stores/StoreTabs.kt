package com.taldevik.launcher.stores

/**
 * Arrange the store tabs into their saved order, hidden ones included.
 *
 * Unknown ids are skipped, and stores missing from the order are appended in declaration order.
 */
fun arrangeStoreTabs(order: List<String>, hidden: Set<String>): List<StoreTab> {
  val byId = Store.entries.associateBy { it.id }
  // distinct keeps the first position of a repeated id. Unknown ids drop out through the map
  // lookup.
  val picked = order.mapNotNull(byId::get).distinct()
  val ordered = picked + Store.entries.filter { it !in picked }
  // Hidden ids that name no store have no effect.
  return ordered.map { StoreTab(it, it.id !in hidden) }
}
