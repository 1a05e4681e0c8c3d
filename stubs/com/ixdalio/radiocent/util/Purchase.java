// Stand-in for Purchase of Google's in-app billing v3 sample helper (util package; billing is not rebuilt):
// an owned item. The IabHelper stand-in never makes one; only tests in this package may put one in Inventory.
package com.ixdalio.radiocent.util;

public class Purchase {
}
