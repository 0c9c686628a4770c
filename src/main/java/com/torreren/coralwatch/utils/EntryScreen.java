/*
 * Declares an empty class with no fields, methods or constructors.
 */
package com.torreren.coralwatch.utils;

public class EntryScreen {
}
