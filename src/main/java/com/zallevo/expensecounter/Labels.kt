/*
 * Holds the fixed category names that ExpenseDb.allLabels lists before custom labels and that new
 * or renamed labels are checked against.
 */
package com.zallevo.expensecounter

// Preset categories every user starts with.
object Labels {
    val preset = listOf(
        "Grocery",
        "Vegetables & Fruits",
        "Milk & Dairy",
        "Eating Out",
        "Tea & Snacks",
        "Petrol",
        "Travel",
        "Rent",
        "Bills",
        "Medicines",
        "Shopping",
        "Smoking",
        "Alcohol",
        "Others"
    )
}
