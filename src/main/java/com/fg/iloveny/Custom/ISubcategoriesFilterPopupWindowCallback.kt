/*
 * Receives the final subcategory selection and featured flag when the popup closes.
 */
package com.fg.iloveny.Custom

interface ISubcategoriesFilterPopupWindowCallback {
    fun SubcategoriesSelected(selectedSubcategories: List<String>, featured: Boolean)
}
