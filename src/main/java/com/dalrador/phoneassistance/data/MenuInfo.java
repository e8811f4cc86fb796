/*
 * Declares an empty data type with no fields or methods.
 */
package com.dalrador.phoneassistance.data;

public class MenuInfo {
}
