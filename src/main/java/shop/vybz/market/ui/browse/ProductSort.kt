/*
 * Lists the product sort options, each paired with the label shown to shoppers.
 */
package shop.vybz.market.ui.browse

enum class ProductSort(val label: String) {
    FEATURED("Featured"),
    PRICE_LOW("Price: Low to High"),
    PRICE_HIGH("Price: High to Low"),
    NAME_ASC("Name: A–Z"),
    NAME_DESC("Name: Z–A");
}
